/*
 * Runs link jobs the way users do, handing .def configurations to DefFileConfig, and checks the
 * written .vmm, .def and size files. Most tests load examples/app.def or rt.def, change keys
 * through DefFile.add and send the output to their own folder under target, so the shared example
 * outputs read by other tests are not overwritten. Helpers read a module's .def back as a
 * ModuleDef and compare its header with the first bytes of the .vmm. The examples are linked once
 * before the tests through Examples.linkApp.
 */
package bralaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bralaria.javaClass.ClassFile;
import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefFile;
import bralaria.utils.def.DefMap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The link jobs as users run them: a .def configuration handed to DefFileConfig.
 */
public class LinkTest {
    /**
     * The header begins with these seven ints in this order, then the file length as an int, then
     * these six shorts; assertHeader reads them in exactly that sequence.
     */
    private static final String[] HEADER_INTS = {"importPoolOffset", "classPoolOffset", "interfacePoolOffset",
        "implementsPoolOffset", "methodPoolOffset", "stringPoolOffset", "codePoolOffset"};
    private static final String[] HEADER_SHORTS = {"importCount", "mainMethodIndex", "staticPrimitiveFieldCount",
        "staticReferenceFieldCount", "stringCount", "classCount"};

    @BeforeClass
    public static void link() throws Exception {
        Examples.linkApp();
    }

    /**
     * Builds a DefArray of strings for list-valued configuration keys such as classSearchPath.
     */
    static DefArray array(String... entries) {
        DefArray array = new DefArray();
        for (String entry : entries) {
            array.add(entry);
        }
        return array;
    }

    static ModuleDef def(File dir, String name) throws Exception {
        return new ModuleDef(new File(dir, name + ".def").getPath());
    }

    /**
     * Returns the first map whose key equals value, or null when none does; value must not be
     * null.
     */
    static DefMap find(DefArray array, String key, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (value.equals(array.getMap(i).getStr(key))) {
                return array.getMap(i);
            }
        }
        return null;
    }

    /** Compares the header of NAME.vmm with the header NAME.def holds. */
    static void assertHeader(File dir, String name, ByteOrder order) throws Exception {
        // The buffer reads sequentially from position 0 in the given order, so the checks below
        // must follow the header layout.
        byte[] vmm = Files.readAllBytes(new File(dir, name + ".vmm").toPath());
        ByteBuffer in = ByteBuffer.wrap(vmm).order(order);
        DefMap header = def(dir, name).getMap("header");
        for (String key : HEADER_INTS) {
            assertEquals(key, header.getInt(key), in.getInt());
        }
        // The int after the offsets must equal the size of the whole .vmm file.
        assertEquals(vmm.length, in.getInt());
        for (String key : HEADER_SHORTS) {
            assertEquals(key, header.getInt(key), in.getShort());
        }
    }

    @Test
    public void linksLibrary() throws Exception {
        ModuleDef rt = def(Examples.DIR, "rt");
        // rt links as a library, so mainMethodIndex is -1.
        assertEquals(6, rt.getArray("classes").size());
        assertNotNull(rt.findMethodDef("java/lang/Throwable", "getMessage()Ljava/lang/String;"));
        assertEquals(-1, rt.getMap("header").getInt("mainMethodIndex"));
        assertHeader(Examples.DIR, "rt", ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void linksExecutableAgainstLibrary() throws Exception {
        ModuleDef app = def(Examples.DIR, "app");
        ModuleDef rt = def(Examples.DIR, "rt");
        assertHeader(Examples.DIR, "app", ByteOrder.LITTLE_ENDIAN);
        assertEquals(app.findMethodDef("app/Main", "main([Ljava/lang/String;)V").getInt("index"),
            app.getMap("header").getInt("mainMethodIndex"));

        // superImportIndex 0 points at import 0, rt, and -1 marks a superclass in the module
        // itself; superIndex is then an index into that module's classes.
        DefMap main = app.findClassDef("app/Main");
        assertEquals(0, main.getInt("superImportIndex"));
        assertEquals(rt.findClassDef("java/lang/Object").getInt("index"), main.getInt("superIndex"));
        DefMap rect = app.findClassDef("app/Rect");
        assertEquals(-1, rect.getInt("superImportIndex"));
        assertEquals(app.findClassDef("app/Figure").getInt("index"), rect.getInt("superIndex"));
        assertEquals(3, rect.getArray("instanceFields").getMap(2).getInt("index"));
        assertEquals(5, rect.getInt("instanceFieldCount"));
    }

    @Test
    public void importsNativeMethods() throws Exception {
        // A native of app/Main is listed by rt among its imported natives, and app refers to it
        // with import index 0 and the same nativeId.
        DefMap imported = find(def(Examples.DIR, "rt").getArray("importedNativeMethods"), "className", "app/Main");
        assertEquals("print(Ljava/lang/String;)V", imported.getStr("methodSignature"));
        DefMap nativeId = def(Examples.DIR, "app").findMethodDef("app/Main", "print(Ljava/lang/String;)V")
            .getMap("nativeId");
        assertEquals(0, nativeId.getInt("importIndex"));
        assertEquals(imported.getInt("nativeId"), nativeId.getInt("nativeId"));

        // The jar read for its native methods is closed again
        File dir = new File("target/link-natives");
        dir.mkdirs();
        File jar = new File(dir, "app.jar");
        // A fresh copy gives a path no other test opens, so an open handle found afterwards comes
        // from this link.
        Files.copy(new File(Examples.DIR, "app.jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DefFile config = Examples.config("examples/rt.def");
        config.add("outputDir", dir.getPath());
        config.add("importNativeMethods", array(jar.getPath()));
        new DefFileConfig(config).doConfig();
        assertNotNull(find(def(dir, "rt").getArray("importedNativeMethods"), "className", "app/Main"));
        assertFalse(isOpen(jar));
    }

    /** Whether this process holds the file open, as /proc/self/fd shows. */
    private static boolean isOpen(File file) throws IOException {
        // Compares resolved paths because the /proc/self/fd links hold real paths; this works only
        // where /proc exists, as on Linux.
        Path path = file.toPath().toRealPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(path)) {
                    return true;
                }
            } catch (IOException e) {
                // closed while the folder was listed
            }
        }
        return false;
    }

    @Test
    public void collectsArrayClassesApartAndOnce() throws Exception {
        new OpsModule("little", "little");
        ClassFile ops = OpsModule.classFile("t/Ops");
        List<String> plain = Arrays.asList(ops.getReferencedClasses(false));
        assertTrue(plain.contains("t/Action"));
        assertFalse(plain.contains("[I"));
        assertTrue(Arrays.asList(ops.getReferencedClasses(true)).contains("[I"));

        // Collects t/Ops and the classes it reaches from t's class folder, resolving the rest
        // through rt and tlib.
        DataCollectorExe collector = new DataCollectorExe("t/Ops", new String[] {new File(OpsModule.ROOT, "t").getPath()});
        collector.setImports(new ModuleDef[] {OpsModule.importedDef("rt"), OpsModule.importedDef("tlib")});
        collector.collectClasses();
        collector.addArray("[I");
        assertEquals(3, collector.getArrays().length);
    }

    @Test
    public void writesSizeInfo() throws Exception {
        // Each class line starts with its total size and a tab and is followed by tab-indented
        // lines whose first number is one part; a total must equal the sum of its parts and the
        // totals must not increase.
        List<String> lines = Files.readAllLines(new File(Examples.DIR, "size_app.info").toPath());
        int classes = 0;
        // Starts at MAX_VALUE so the first class always passes the order check.
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isEmpty() || lines.get(i).startsWith("\t")) {
                continue;
            }
            classes++;
            int total = Integer.parseInt(lines.get(i).split("\t")[0]);
            int sum = 0;
            for (int j = i + 1; j < lines.size() && lines.get(j).startsWith("\t"); j++) {
                // trim drops the leading tab, then the split on runs of tabs yields the number
                // first.
                sum += Integer.parseInt(lines.get(j).trim().split("\t+")[0]);
            }
            assertEquals(lines.get(i), total, sum);
            assertTrue("largest class first", total <= previous);
            previous = total;
        }
        // There is one class line per class listed in app.def.
        assertEquals(def(Examples.DIR, "app").getArray("classes").size(), classes);
    }

    /** examples/app.def with its output in another folder. */
    private static DefFile appConfig(File dir) throws Exception {
        dir.mkdirs();
        DefFile config = Examples.config("examples/app.def");
        config.add("outputDir", dir.getPath());
        return config;
    }

    @Test
    public void ignoresClassesFoundOnTheSearchPath() throws Exception {
        File dir = new File("target/link-ignore");
        DefFile config = appConfig(dir);
        // With rt.jar on the search path, the ignore pattern java.lang.* keeps those classes out
        // of app while app classes such as app/Square still link.
        config.add("classSearchPath", array("target/examples/app.jar", "target/examples/rt.jar"));
        config.add("ignore", array("java.lang.*"));
        new DefFileConfig(config).doConfig();
        ModuleDef app = def(dir, "app");
        assertNull(app.findClassDef("java/lang/Object"));
        assertNull(app.findClassDef("java/lang/RuntimeException"));
        assertNotNull(app.findClassDef("app/Square"));
    }

    @Test
    public void writesBigEndianWithAlignedCode() throws Exception {
        File dir = new File("target/link-big");
        DefFile config = appConfig(dir);
        // With codeAlign 4 every method that has code must start at an offset divisible by 4;
        // methods without code are skipped.
        config.add("byteOrder", "big");
        config.add("codeAlign", 4);
        new DefFileConfig(config).doConfig();
        assertHeader(dir, "app", ByteOrder.BIG_ENDIAN);
        DefArray methods = def(dir, "app").getArray("methods");
        for (int i = 0; i < methods.size(); i++) {
            if (methods.getMap(i).getInt("codeLength") > 0) {
                assertEquals(0, methods.getMap(i).getInt("codeOffset") % 4);
            }
        }
    }

    /**
     * Returns the messages of the thrown exception and all its causes, one per line, so a test can
     * match text wrapped at any depth; fails the test if the link succeeds.
     */
    private static String failure(DefFile config) {
        try {
            new DefFileConfig(config).doConfig();
        } catch (Throwable t) {
            StringBuilder messages = new StringBuilder();
            for (; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            return messages.toString();
        }
        fail("linked");
        return null;
    }

    @Test
    public void reportsConfigurationAndLinkErrors() throws Exception {
        DefFile config = Examples.config("examples/app.def");
        // A null value for a required key must be reported by the rule it breaks.
        config.add("type", null);
        assertTrue(failure(config).contains("type must be exe or lib"));

        config = Examples.config("examples/app.def");
        config.add("mainClass", null);
        assertTrue(failure(config).contains("mainClass must not be null"));

        config = Examples.config("examples/rt.def");
        config.add("jar", "target/examples/missing.jar");
        assertTrue(failure(config).contains("The jar file target/examples/missing.jar does not exist."));

        config = Examples.config("examples/app.def");
        // app.Rect has no main method, so the error names the method the link looked for.
        config.add("mainClass", "app.Rect");
        assertTrue(failure(config).contains("app/Rect#main([Ljava/lang/String;)V"));

        config = Examples.config("examples/app.def");
        // With an empty imports list the link fails looking for java/lang/Object.class.
        config.add("imports", new DefArray());
        assertTrue(failure(config).contains("Class not found: java/lang/Object.class"));
    }
}
