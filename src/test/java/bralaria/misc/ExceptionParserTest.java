/*
 * Links the example application, writes a raw trace from the class indexes, method indexes and PCs
 * recorded in its def and rt.def, and checks that ExceptionParser turns it back into class names
 * and source lines. It then repeats the decode with a copy of app.def stripped of its srcFile
 * entries and expects the same text.
 */
package bralaria.misc;

import static org.junit.Assert.assertEquals;

import bralaria.Examples;
import bralaria.ModuleDef;
import bralaria.utils.def.DefMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Decodes a stack trace of the example application built from the indexes and PCs of its link.
 */
public class ExceptionParserTest {
    private static ModuleDef app;
    private static ModuleDef rt;

    @BeforeClass
    public static void link() throws Exception {
        Examples.linkApp();
        app = new ModuleDef(new File(Examples.DIR, "app.def").getPath());
        rt = new ModuleDef(new File(Examples.DIR, "rt.def").getPath());
    }

    /**
     * Finds the one-based line of the first line in Main.java containing the text, so the test
     * follows edits to that source.
     */
    private static int sourceLine(String text) throws Exception {
        List<String> lines = Files.readAllLines(new File("examples/app/app/Main.java").toPath());
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i + 1;
            }
        }
        throw new AssertionError(text);
    }

    /** A frame line whose PC lies inside the given source line of the method. */
    private static String frame(String signature, int line) {
        DefMap method = app.findMethodDef("app/Main", signature);
        DefMap pcToLine = method.getMap("pcToLine");
        for (Object pc : pcToLine.getOrder()) {
            if (pcToLine.getInt(pc) == line) {
                // Writes the method's index and the listed PC plus one; for example, an entry 4 ->
                // 12 in method 3 gives "\tapp 3 5".
                return "\tapp " + method.getInt("index") + " " + ((Integer) pc + 1) + "\n";
            }
        }
        throw new AssertionError(signature + " " + line);
    }

    @Test
    public void decodesClassesAndFrames() throws Exception {
        int throwLine = sourceLine("throw new RuntimeException");
        int callLine = sourceLine("check(total);");
        // The trace mixes a class line with a message, two frame lines, a Caused by line and a
        // line the parser must pass through unchanged.
        String trace = "rt " + rt.findClassDef("java/lang/RuntimeException").getInt("index") + ": too large\n"
            + frame("check(I)V", throwLine) + frame("main([Ljava/lang/String;)V", callLine)
            + "Caused by: app " + app.findClassDef("app/Square").getInt("index") + "\n"
            + "not a trace line\n";
        String expected = "java.lang.RuntimeException: too large\n"
            + "\tapp.Main.check(Main.java:" + throwLine + ")\n"
            + "\tapp.Main.main(Main.java:" + callLine + ")\n"
            + "Caused by: app.Square\n"
            + "not a trace line\n";
        assertEquals(expected, new ExceptionParser(new String[] {Examples.DIR.getPath()}).decode(trace));

        // Without a SourceFile attribute the source file is made from the class name
        File dir = new File("target/exception-parser");
        dir.mkdirs();
        String def = new String(Files.readAllBytes(new File(Examples.DIR, "app.def").toPath()), "UTF-8");
        // Drops every srcFile entry with the whitespace before it; the expected Main.java then has
        // to come from the class name app/Main.
        Files.write(new File(dir, "app.def").toPath(), def.replaceAll("\\s*srcFile \\S+", "").getBytes("UTF-8"));
        // rt.def is copied because the parser is given only this folder and must still resolve the
        // rt class.
        Files.copy(new File(Examples.DIR, "rt.def").toPath(), new File(dir, "rt.def").toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        assertEquals(expected, new ExceptionParser(new String[] {dir.getPath()}).decode(trace));
    }
}
