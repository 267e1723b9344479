/*
 * Builds, once per JVM, the rt module, the t and tl classes, an ext.jar holding only t/Ext, and
 * the tlib library that imports native methods from that jar. Each instance then links t into its
 * own directory with a chosen byte order and loads the resulting def and .vmm image. The helpers
 * locate a method's bytes in the image's code pool and walk them instruction by instruction, using
 * a length table and special cases for switches and wide.
 */
package bralaria;

import bralaria.javaClass.ClassFile;
import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefFile;
import bralaria.utils.def.DefMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The test module t (src/test/resources/translate) linked against rt and a library tlib that
 * implements its native t/Ext#ext()V, and a decoder of its module code.
 */
public class OpsModule {
    public static final File ROOT = new File("target/translate");
    /**
     * Byte length of each instruction by opcode, 1 unless set below; switches and wide are sized
     * in instructions instead.
     */
    private static final int[] LENGTHS = new int[256];

    static {
        Arrays.fill(LENGTHS, 1);
        // Each pair is an opcode and its length, overriding the default of 1.
        int[][] lengths = {{16, 2}, {17, 3}, {18, 5}, {19, 3}, {20, 9}, {132, 3}, {169, 2}, {178, 5}, {179, 5},
            {180, 3}, {181, 3}, {187, 4}, {188, 2}, {189, 6}, {192, 6}, {193, 6}, {197, 7}, {198, 3}, {199, 3},
            {200, 5}, {201, 5}};
        for (int[] l : lengths) {
            LENGTHS[l[0]] = l[1];
        }
        // The end index is exclusive, so opcodes 21 to 25 take two bytes; none of the four ranges
        // overlaps a pair set above.
        Arrays.fill(LENGTHS, 21, 26, 2);
        Arrays.fill(LENGTHS, 54, 59, 2);
        Arrays.fill(LENGTHS, 153, 169, 3);
        Arrays.fill(LENGTHS, 182, 186, 4);
    }

    /**
     * Guards the one-time build; build is synchronized, so concurrent constructors still build
     * only once.
     */
    private static boolean built;

    public final ModuleDef def;
    public final ByteBuffer vmm;

    /** Links t into target/translate/DIR with the given byte order. */
    public OpsModule(String dir, String byteOrder) throws Exception {
        // The link reads the compiled t classes and the tlib module, so both must exist first.
        build();
        File out = new File(ROOT, dir);
        out.mkdirs();
        DefFile config = new DefFile();
        config.add("name", "t");
        config.add("type", "exe");
        config.add("mainClass", "t.Ops");
        config.add("byteOrder", byteOrder);
        config.add("classSearchPath", LinkTest.array(new File(ROOT, "t").getPath()));
        // rt is found in Examples.DIR and tlib in ROOT, where build writes it.
        config.add("moduleSearchPath", LinkTest.array(Examples.DIR.getPath(), ROOT.getPath()));
        config.add("imports", LinkTest.array("rt", "tlib"));
        config.add("outputDir", out.getPath());
        config.add("nativec", true);
        config.add("moduleh", true);
        config.add("clstructh", true);
        new DefFileConfig(config).doConfig();
        def = LinkTest.def(out, "t");
        // The buffer takes the link's byte order so getInt reads switch operands correctly; "big"
        // selects big endian, any other value little endian.
        vmm = ByteBuffer.wrap(Files.readAllBytes(new File(out, "t.vmm").toPath()))
            .order(byteOrder.equals("big") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    private static synchronized void build() throws Exception {
        if (built) {
            return;
        }
        Examples.buildRt();
        File src = new File("src/test/resources/translate");
        File tl = new File(ROOT, "tl");
        File t = new File(ROOT, "t");
        // tl is compiled first because t is compiled against its output, since Ops calls
        // tl.Util.twice.
        Examples.compile(tl, null, new File(src, "tl"));
        Examples.compile(t, tl.getPath(), new File(src, "t"));
        // Only Ext.class goes into ext/t, so ext.jar holds t/Ext alone for tlib's
        // importNativeMethods.
        File ext = new File(ROOT, "ext/t");
        ext.mkdirs();
        Files.copy(new File(t, "t/Ext.class").toPath(), new File(ext, "Ext.class").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        Examples.jar(ext.getParentFile(), new File(ROOT, "ext.jar"));
        Examples.jar(tl, new File(ROOT, "tl.jar"));

        DefFile lib = new DefFile();
        lib.add("name", "tlib");
        lib.add("type", "lib");
        lib.add("jar", new File(ROOT, "tl.jar").getPath());
        lib.add("moduleSearchPath", LinkTest.array(Examples.DIR.getPath()));
        lib.add("imports", LinkTest.array("rt"));
        lib.add("outputDir", ROOT.getPath());
        lib.add("importNativeMethods", LinkTest.array(new File(ROOT, "ext.jar").getPath()));
        new DefFileConfig(lib).doConfig();
        built = true;
    }

    public static ClassFile classFile(String name) throws Exception {
        InputStream in = new FileInputStream(new File(ROOT, "t/" + name + ".class"));
        // The stream is closed even when parsing the class file throws.
        try {
            return new ClassFile(in);
        } finally {
            in.close();
        }
    }

    public static ModuleDef importedDef(String name) throws Exception {
        // rt was written to Examples.DIR and every other module to ROOT.
        return LinkTest.def(name.equals("rt") ? Examples.DIR : ROOT, name);
    }

    public DefMap method(String className, String signature) {
        return def.findMethodDef(className, signature);
    }

    public int index(String array, String key, String value) {
        return LinkTest.find(def.getArray(array), key, value).getInt("index");
    }

    /** Gets the module code of a method from the .vmm. */
    public byte[] code(String className, String signature) {
        DefMap method = method(className, signature);
        // The absolute start is the pool offset plus the method's offset; a pool at 256 and a
        // codeOffset of 32 give byte 288.
        int start = def.getMap("header").getInt("codePoolOffset") + method.getInt("codeOffset");
        // vmm was made by ByteBuffer.wrap, so array() is the whole file.
        return Arrays.copyOfRange(vmm.array(), start, start + method.getInt("codeLength"));
    }

    public ByteBuffer wrap(byte[] code) {
        return ByteBuffer.wrap(code).order(vmm.order());
    }

    /** Walks module code: the PC of every instruction. */
    public List<Integer> instructions(byte[] code) {
        ByteBuffer in = wrap(code);
        List<Integer> pcs = new ArrayList<Integer>();
        for (int pc = 0; pc < code.length; ) {
            pcs.add(pc);
            int opcode = code[pc] & 0xFF;
            // Switch operands start at the next multiple of four after the opcode byte: pc 5 or 7
            // gives 8, and pc 8 gives 12.
            int operands = (pc + 4) & ~3;
            if (opcode == 170) {
                // tableswitch holds default, low and high, then high - low + 1 four-byte offsets;
                // low 5 and high 7 put the next instruction at operands + 24.
                pc = operands + 12 + 4 * (in.getInt(operands + 8) - in.getInt(operands + 4) + 1);
            } else if (opcode == 171) {
                // lookupswitch holds default and a pair count, then eight bytes per pair.
                pc = operands + 8 + 8 * in.getInt(operands + 4);
            } else if (opcode == 196) {
                // wide takes six bytes when it widens opcode 132 and four otherwise.
                pc += (code[pc + 1] & 0xFF) == 132 ? 6 : 4;
            } else {
                pc += LENGTHS[opcode];
            }
        }
        return pcs;
    }

    /** The PCs of the instructions with the given opcode. */
    public List<Integer> find(byte[] code, int opcode) {
        List<Integer> found = new ArrayList<Integer>();
        for (int pc : instructions(code)) {
            if ((code[pc] & 0xFF) == opcode) {
                found.add(pc);
            }
        }
        return found;
    }

    public DefArray methods() {
        return def.getArray("methods");
    }
}
