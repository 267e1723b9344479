/*
 * Links the test module t and the example application, then reads the C files the link wrote for t
 * and checks them by pattern against t.def and the imported tlib definition. Each generated file
 * is also compiled with gcc -Wall -Werror, so a C warning fails the test as well.
 */
package bralaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The C exports of the test module t, checked against t.def and compiled with gcc.
 */
public class CLangExportsTest {
    /**
     * Output folder of module t, below OpsModule.ROOT, where native_t.c, module_t.h and
     * clstruct_t.h are read.
     */
    private static final File DIR = new File(OpsModule.ROOT, "little");
    private static OpsModule t;

    /**
     * Runs once before all tests; linkApp builds and links rt first through buildRt, then app,
     * whose native_app.c the first test reads.
     */
    @BeforeClass
    public static void link() throws Exception {
        t = new OpsModule("little", "little");
        Examples.linkApp();
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    /**
     * Compiles only to check the file: the object goes to /dev/null, and any warning or error
     * makes gcc exit nonzero, which Examples.run turns into an AssertionError.
     */
    private static void gcc(File dir, String file) throws Exception {
        Examples.run(dir, "gcc", "-c", "-Wall", "-Werror", "-o", "/dev/null", file);
    }

    @Test
    public void listsTheNativesThisModuleImplements() throws Exception {
        String c = read(DIR, "native_t.c");
        List<String> entries = new ArrayList<String>();
        // Each table line is a tab, a C function name, a comma and a comment holding the index and
        // the Java method, such as t_Ops_own__V with 0 t/Ops#own()V.
        Matcher m = Pattern.compile("\t(\\w+), /\\* (\\d+ \\S+) \\*/\n").matcher(c);
        while (m.find()) {
            entries.add(m.group(1) + " " + m.group(2));
        }
        assertEquals("[t_Ops_own__V 0 t/Ops#own()V, t_Ops_own_J_I 1 t/Ops#own(J)I]", entries.toString());
        assertTrue(c.contains("void (* const t_natives[])(void) = {\n"));
        // The table ends with a single 0 entry after the named natives.
        assertTrue(c.endsWith("\t0\n};\n"));
        gcc(DIR, "native_t.c");
        // The app implements no natives, so its table holds only the closing 0.
        assertTrue(read(Examples.DIR, "native_app.c").contains("app_natives[])(void) = {\n\t0\n};"));
        gcc(Examples.DIR, "native_app.c");
    }

    @Test
    public void definesTheIndexesOfTheModuleDefinition() throws Exception {
        Map<String, String> defines = new HashMap<String, String>();
        Matcher m = Pattern.compile("#define (\\w+) (\\S+)\n").matcher(read(DIR, "module_t.h"));
        while (m.find()) {
            defines.put(m.group(1), m.group(2));
        }
        // Counts the defines the header must hold: one per class, one per method, one per static
        // field of either kind, plus three more, so any extra or missing define fails the size
        // check at the end.
        int expected = 0;
        DefArray classes = t.def.getArray("classes");
        for (int i = 0; i < classes.size(); i++, expected++) {
            DefMap c = classes.getMap(i);
            assertEquals(String.valueOf(c.getInt("index")), defines.get("t_CLASS_" + c.getStr("name").replace('/', '_')));
        }
        DefArray methods = t.methods();
        for (int i = 0; i < methods.size(); i++, expected++) {
            DefMap method = methods.getMap(i);
            String name = (method.getStr("definedIn") + "#" + method.getStr("signature")).replaceAll("[^A-Za-z0-9]", "_");
            assertEquals(String.valueOf(method.getInt("index")), defines.get("t_METHOD_" + name));
        }
        assertEquals(String.valueOf(t.index("staticPrimitiveFields", "name", "total")),
            defines.get("t_STATIC_PRIMITIVE_t_Ops_total"));
        assertEquals(String.valueOf(t.index("staticReferenceFields", "name", "last")),
            defines.get("t_STATIC_REFERENCE_t_Ops_last"));
        int extId = LinkTest.find(OpsModule.importedDef("tlib").getArray("importedNativeMethods"), "className", "t/Ext")
            .getInt("nativeId");
        assertEquals(String.format("0x%08X", 0x20000 | extId), defines.get("t_NATIVE_t_Ext_ext__V"));
        assertEquals("0x00000001", defines.get("t_NATIVE_t_Ops_own_J_I"));
        expected += t.def.getArray("staticPrimitiveFields").size() + t.def.getArray("staticReferenceFields").size() + 3;
        assertEquals(expected, defines.size());
    }

    @Test
    public void declaresInstanceFieldStructs() throws Exception {
        String h = read(DIR, "clstruct_t.h");
        // The number in each field comment is the field index, which advances by two after a J or
        // D field: count at 0, rate at 2, label at 4, and references are emitted as uint32_t.
        assertTrue(h.contains("typedef struct {\n\tint64_t count; /* 0 J */\n\tdouble rate; /* 2 D */\n"
            + "\tuint32_t label; /* 4 Ljava/lang/String; */\n} t_Ops;\n"));
        // t_Sub repeats the fields of t_Ops first; its own int count gets its index as the suffix
        // _5 so it does not clash with the inherited count.
        assertTrue(h.contains("\tuint32_t label; /* 4 Ljava/lang/String; */\n\tint32_t count_5; /* 5 I */\n"
            + "\tuint32_t extra; /* 6 Ljava/lang/Object; */\n} t_Sub;\n"));
        // The static asserts pin the sizes: 8 + 8 + 4 = 20 for t_Ops and 20 + 4 + 4 = 28 for
        // t_Sub, so gcc fails if the header lays the structs out with other padding; the array
        // checks that class and native defines compile as integer constants.
        Files.write(new File(DIR, "exports.c").toPath(), ("#include \"module_t.h\"\n#include \"clstruct_t.h\"\n"
            + "_Static_assert(sizeof(t_Ops) == 20, \"packed by 4\");\n"
            + "_Static_assert(sizeof(t_Sub) == 28, \"packed by 4\");\n"
            + "int classes[] = { t_CLASS_t_Ops, t_CLASS_t_Sub, t_NATIVE_t_Ext_ext__V };\n").getBytes("UTF-8"));
        gcc(DIR, "exports.c");
    }
}
