/*
 * Decodes the translated code of module t's methods and checks each operand against indexes in
 * t.def and in the definitions of its imports rt and tlib. OpsModule supplies the access: code
 * fetches a method's bytes, wrap views them in the module's byte order, and find lists the
 * positions of one opcode. Opcodes keep their JVM numbers, while operands follow the translated
 * layout, mostly an import byte followed by a 16-bit index into that module's lists. The import
 * byte is 0 for t itself, 1 for rt and 2 for tlib in these tests.
 */
package bralaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bralaria.javaClass.ExceptionTableEntry;
import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefFile;
import bralaria.utils.def.DefMap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module code of the test module t, decoded from t.vmm and compared with the indexes in
 * t.def and in the .def files of its imports.
 */
public class CodeTranslatorTest {
    private static OpsModule t;

    @BeforeClass
    public static void link() throws Exception {
        t = new OpsModule("little", "little");
    }

    /**
     * Reads one byte unsigned, so 0xFF gives 255 instead of -1.
     */
    private static int u8(byte[] code, int pos) {
        return code[pos] & 0xFF;
    }

    /**
     * Masks to 16 bits so indexes above 0x7FFF compare as positive ints; the buffer supplies the
     * byte order.
     */
    private static int u16(ByteBuffer in, int pos) {
        return in.getShort(pos) & 0xFFFF;
    }

    private int staticIndex(String kind, String name) {
        return t.index(kind, "name", name);
    }

    @Test
    public void writesConstantsAndFields() throws Exception {
        // In constants(), 18 (ldc) carries a full four-byte int or float bit pattern, 20 (ldc2_w)
        // an eight-byte long or double, 17 (sipush) a short, and 19 the 16-bit index of the string
        // in t's string list.
        byte[] code = t.code("t/Ops", "constants()Ljava/lang/Object;");
        ByteBuffer in = t.wrap(code);
        List<Integer> ints = t.find(code, 18);
        assertEquals(100000, in.getInt(ints.get(0) + 1));
        assertEquals(Float.floatToRawIntBits(1.5f), in.getInt(ints.get(1) + 1));
        List<Integer> longs = t.find(code, 20);
        assertEquals(1234567890123L, in.getLong(longs.get(0) + 1));
        assertEquals(Double.doubleToRawLongBits(2.5), in.getLong(longs.get(1) + 1));
        assertEquals(1000, in.getShort(t.find(code, 17).get(0) + 1));
        int ldcString = t.find(code, 19).get(0);
        assertEquals(t.index("strings", "string", "hello"), u16(in, ldcString + 1));
        // 179 (putstatic) is followed by an import byte, the 16-bit static field index and one
        // more byte, 5 for mode here and 6 for total below.
        int putMode = t.find(code, 179).get(0);
        assertEquals(0, u8(code, putMode + 1));
        assertEquals(staticIndex("staticPrimitiveFields", "mode"), u16(in, putMode + 2));
        assertEquals(5, u8(code, putMode + 4));

        code = t.code("t/Ops", "fields()V");
        in = t.wrap(code);
        // 180 (getfield) carries the two bytes 0 and 6 in place of a constant-pool index.
        int getCount = t.find(code, 180).get(0);
        assertArrayEquals(new byte[] {(byte) 180, 0, 6}, Arrays.copyOfRange(code, getCount, getCount + 3));
        List<Integer> puts = t.find(code, 181);
        assertEquals(4, u8(code, puts.get(1) + 1));
        assertEquals(0, u8(code, puts.get(1) + 2));
        assertEquals(2, u8(code, puts.get(2) + 1));
        assertEquals(8, u8(code, puts.get(2) + 2));
        // Static fields are split into a primitive and a reference list, and the index is looked
        // up in the list matching the field: total among the primitives, last among the
        // references, with trailing bytes 6 and 0.
        List<Integer> statics = t.find(code, 179);
        assertEquals(staticIndex("staticPrimitiveFields", "total"), u16(in, statics.get(0) + 2));
        assertEquals(6, u8(code, statics.get(0) + 4));
        assertEquals(staticIndex("staticReferenceFields", "last"), u16(in, statics.get(1) + 2));
        assertEquals(0, u8(code, statics.get(1) + 4));
    }

    @Test
    public void writesCallsIntoThisModuleAndItsImports() throws Exception {
        byte[] code = t.code("t/Ops", "calls(Lt/Action;)V");
        ByteBuffer in = t.wrap(code);
        int helper = t.find(code, 184).get(0);
        assertEquals(0, u8(code, helper + 1));
        assertEquals(t.method("t/Ops", "helper()V").getInt("index"), u16(in, helper + 2));
        int twice = t.find(code, 184).get(1);
        assertEquals(2, u8(code, twice + 1));
        assertEquals(OpsModule.importedDef("tlib").findMethodDef("tl/Util", "twice(I)I").getInt("index"),
            u16(in, twice + 2));
        int secret = t.find(code, 183).get(0);
        assertEquals(t.method("t/Ops", "secret()V").getInt("index"), u16(in, secret + 2));
        List<Integer> virtuals = t.find(code, 182);
        assertEquals(2, u8(code, virtuals.get(0) + 1));
        assertEquals(Linker.signatureHash("act(I)I"), u16(in, virtuals.get(0) + 2));
        assertEquals(1, u8(code, virtuals.get(1) + 1));
        assertEquals(Linker.signatureHash("hashCode()I"), u16(in, virtuals.get(1) + 2));
        int iface = t.find(code, 185).get(0);
        assertEquals(2, u8(code, iface + 1));
        assertEquals(Linker.signatureHash("act(I)I"), u16(in, iface + 2));

        code = t.code("t/Ops", "<init>()V");
        // The constructor's super call goes to java/lang/Object.<init>()V in rt, import 1.
        int superInit = t.find(code, 183).get(0);
        assertEquals(1, u8(code, superInit + 1));
        assertEquals(OpsModule.importedDef("rt").findMethodDef("java/lang/Object", "<init>()V").getInt("index"),
            u16(t.wrap(code), superInit + 2));
    }

    @Test
    public void writesTypeReferencesAndWideLocals() throws Exception {
        byte[] code = t.code("t/Ops", "objects(Ljava/lang/Object;)Ljava/lang/Object;");
        ByteBuffer in = t.wrap(code);
        // Class and interface indexes come from the separate classes and interfaces lists of
        // t.def.
        int ops = t.index("classes", "name", "t/Ops");
        int action = t.index("interfaces", "name", "t/Action");
        // 187 (new) writes an import byte and a class index like a call.
        int newOps = t.find(code, 187).get(0);
        assertEquals(0, u8(code, newOps + 1));
        assertEquals(ops, u16(in, newOps + 2));
        // 188 (newarray) keeps its one-byte element type, 5 here.
        assertEquals(5, u8(code, t.find(code, 188).get(0) + 1));
        // anewarray (189), multianewarray (197), instanceof (193) and checkcast (192) share the
        // type reference layout checked by assertTypeReference; multianewarray adds its dimension
        // count, 2, at pc + 6.
        assertTypeReference(code, t.find(code, 189).get(0), 0, 2, 0, action);
        int multi = t.find(code, 197).get(0);
        assertTypeReference(code, multi, 2, 0, 0, 6);
        assertEquals(2, u8(code, multi + 6));
        assertTypeReference(code, t.find(code, 193).get(0), 0, 1, 0, ops);
        List<Integer> casts = t.find(code, 192);
        assertTypeReference(code, casts.get(0), 0, 2, 0, action);
        // The second checkcast targets an array type: one dimension, type id 0, import 0, index 5.
        assertTypeReference(code, casts.get(1), 1, 0, 0, 5);

        code = t.code("t/Ops", "wide(I)I");
        // 196 (wide) before 132 (iinc) keeps the 16-bit local index 0 and the signed 16-bit
        // increment 300, which does not fit a byte.
        int wide = t.find(code, 196).get(0);
        assertEquals(132, u8(code, wide + 1));
        assertEquals(0, u16(t.wrap(code), wide + 2));
        assertEquals(300, t.wrap(code).getShort(wide + 4));
    }

    /**
     * Type reference layout after the opcode: dimensions byte, type id byte, import byte, then a
     * 16-bit index, six bytes with the opcode.
     */
    private void assertTypeReference(byte[] code, int pc, int dimensions, int typeId, int importIndex, int index) {
        assertEquals(dimensions, u8(code, pc + 1));
        assertEquals(typeId, u8(code, pc + 2));
        assertEquals(importIndex, u8(code, pc + 3));
        assertEquals(index, u16(t.wrap(code), pc + 4));
    }

    @Test
    public void branchesLandOnMappedInstructions() throws Exception {
        // For each method with code, the instruction starts must equal the translated PCs listed
        // in pcTranslation, and every branch or switch target must be one of them.
        DefArray methods = t.methods();
        for (int i = 0; i < methods.size(); i++) {
            DefMap method = methods.getMap(i);
            if (method.getInt("codeLength") == 0) {
                continue;
            }
            byte[] code = t.code(method.getStr("definedIn"), method.getStr("signature"));
            ByteBuffer in = t.wrap(code);
            List<Integer> pcs = t.instructions(code);
            Set<Integer> mapped = new HashSet<Integer>();
            DefMap pcMap = method.getMap("pcTranslation");
            for (Object javaPc : pcMap.getOrder()) {
                mapped.add(pcMap.getInt(javaPc));
            }
            // A translated PC equal to code.length points past the last instruction, so it is
            // removed before comparing with the instruction starts.
            mapped.remove(code.length);
            assertEquals(method.getStr("signature"), new HashSet<Integer>(pcs), mapped);
            for (int pc : pcs) {
                int opcode = u8(code, pc);
                // Switch operands start at the next multiple of 4 after the opcode, counted from
                // the code start: an opcode at pc 5 gives (9 & ~3) = 8.
                int operands = (pc + 4) & ~3;
                // 153 to 168 are the conditional branches, goto and jsr, and 198 and 199 are
                // ifnull and ifnonnull; each holds a signed 16-bit offset relative to its own pc.
                if ((opcode >= 153 && opcode <= 168) || opcode == 198 || opcode == 199) {
                    assertTrue(mapped.contains(pc + in.getShort(pc + 1)));
                } else if (opcode == 170 || opcode == 171) {
                    // tableswitch (170) lists high - low + 1 four-byte offsets after default, low
                    // and high; lookupswitch (171) lists npairs eight-byte pairs after default and
                    // npairs, and first = operands + 12 lands on the offset half of each pair.
                    int step = opcode == 170 ? 4 : 8;
                    int first = operands + 12;
                    int count = opcode == 170 ? in.getInt(operands + 8) - in.getInt(operands + 4) + 1
                        : in.getInt(operands + 4);
                    assertTrue(mapped.contains(pc + in.getInt(operands)));
                    for (int n = 0; n < count; n++) {
                        assertTrue(mapped.contains(pc + in.getInt(first + n * step)));
                    }
                }
            }
        }
        byte[] table = t.code("t/Ops", "table(I)I");
        assertEquals(170, u8(table, 5));
        assertArrayEquals(new byte[] {0, 0}, Arrays.copyOfRange(table, 6, 8));
        assertEquals(1, t.wrap(table).getInt(12));
        assertEquals(3, t.wrap(table).getInt(16));
        byte[] lookup = t.code("t/Ops", "lookup(I)I");
        assertEquals(171, u8(lookup, 3));
        assertEquals(2, t.wrap(lookup).getInt(8));
        assertEquals(1000, t.wrap(lookup).getInt(20));
    }

    @Test
    public void writesTranslatedExceptionEntries() throws Exception {
        // Exception entries are written before the method code, ten bytes each, with entry 0 right
        // before the code: entry i starts 10 * (i + 1) bytes before codeStart.
        DefMap method = t.method("t/Ops", "guarded(I)I");
        ExceptionTableEntry[] table = OpsModule.classFile("t/Ops").getMethods().getMethod("guarded", "(I)I")
            .getCode().getExceptionTable();
        assertEquals(table.length, method.getInt("exceptionCount"));
        DefMap pcMap = method.getMap("pcTranslation");
        // Absolute position in t.vmm: the header's code pool offset plus the method's code offset.
        int codeStart = t.def.getMap("header").getInt("codePoolOffset") + method.getInt("codeOffset");
        int runtimeException = OpsModule.importedDef("rt").findClassDef("java/lang/RuntimeException").getInt("index");
        for (int i = 0; i < table.length; i++) {
            int entry = codeStart - 10 * (i + 1);
            // Start, end and handler are Java PCs mapped through pcTranslation, each stored as 16
            // bits.
            assertEquals(pcMap.getInt(table[i].getStartPc()), u16(t.vmm, entry));
            assertEquals(pcMap.getInt(table[i].getEndPc()), u16(t.vmm, entry + 2));
            assertEquals(pcMap.getInt(table[i].getHandlerPc()), u16(t.vmm, entry + 4));
            boolean catchAll = table[i].getCatchType() == 0;
            // A catch type of 0 catches everything and is written as class 0xFFFF with byte 0; a
            // caught class gets its rt index and byte 1.
            assertEquals(catchAll ? 0xFFFF : runtimeException, u16(t.vmm, entry + 6));
            assertEquals(catchAll ? 0 : 1, t.vmm.get(entry + 8));
            // The last byte is 0 only on the last entry and 1 on every other.
            assertEquals(i == table.length - 1 ? 0 : 1, t.vmm.get(entry + 9));
        }
    }

    @Test
    public void writesOperandsBigEndian() throws Exception {
        // The same module linked in big order: sipush 1000 gives 03 E8 and ldc 100000 gives 00 01
        // 86 A0.
        OpsModule big = new OpsModule("big", "big");
        byte[] code = big.code("t/Ops", "constants()Ljava/lang/Object;");
        int sipush = big.find(code, 17).get(0);
        assertArrayEquals(new byte[] {17, 0x03, (byte) 0xE8}, Arrays.copyOfRange(code, sipush, sipush + 3));
        int ldc = big.find(code, 18).get(0);
        assertArrayEquals(new byte[] {18, 0, 1, (byte) 0x86, (byte) 0xA0}, Arrays.copyOfRange(code, ldc, ldc + 5));
        byte[] table = big.code("t/Ops", "table(I)I");
        // Low 1 and high 3 of the tableswitch in big order.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 3}, Arrays.copyOfRange(table, 12, 20));
    }

    @Test
    public void classLiteralEndsTheLink() throws Exception {
        // Builds a small source tree with a class literal and a minimal java.lang.Class beside it,
        // compiles it and links it as an executable.
        File src = new File(OpsModule.ROOT, "literal-src");
        new File(src, "t").mkdirs();
        new File(src, "java/lang").mkdirs();
        Files.write(new File(src, "t/Literal.java").toPath(), ("package t;\npublic class Literal {\n"
            + "    public static void main(String[] args) {\n        Object type = Literal.class;\n    }\n}\n")
            .getBytes("UTF-8"));
        Files.write(new File(src, "java/lang/Class.java").toPath(),
            "package java.lang;\npublic final class Class<T> {\n}\n".getBytes("UTF-8"));
        File classes = new File(OpsModule.ROOT, "literal");
        Examples.compile(classes, null, src);
        DefFile config = Examples.config("examples/app.def");
        config.add("name", "literal");
        config.add("mainClass", "t.Literal");
        config.add("classSearchPath", LinkTest.array(classes.getPath()));
        config.add("outputDir", OpsModule.ROOT.getPath());
        // The link must fail with a LinkerException whose message names the method and PC 0 of the
        // class literal.
        try {
            new DefFileConfig(config).doConfig();
            fail("linked a class literal");
        } catch (LinkerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("t/Literal#main([Ljava/lang/String;)V at PC 0"));
        }
    }
}
