/*
 * Places the example application's jar at the path the analyzer opens and runs it in a child java
 * process with that folder as its working directory. It then recomputes the same maxima from the
 * jar's class files and checks the printed figures against them.
 */
package bralaria.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bralaria.Examples;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.Methods;
import bralaria.javaClass.attribute.CodeAttribute;
import bralaria.utils.ZipUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * Runs the analyzer as a child java process in a folder where its relative jar path holds the
 * example application's jar.
 */
public class MethodStackLocalAnalyzerTest {
    @Test
    public void printsTheLargestFiguresOfTheJar() throws Exception {
        Examples.buildRt();
        File dir = new File("target/analyzer").getAbsoluteFile();
        // The path is resolved under dir, where the analyzer, run with dir as its working
        // directory, looks for it.
        File jar = new File(dir, "C:/Program Files (x86)/Java/jre6/lib/rt.jar");
        jar.getParentFile().mkdirs();
        Files.copy(new File(Examples.DIR, "app.jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Uses the java binary of the running JRE and the freshly compiled classes.
        String output = Examples.run(dir, new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", new File("target/classes").getAbsolutePath(), "bralaria.misc.MethodStackLocalAnalyzer");

        // Largest method count of any class, largest max stack and max locals of any method, and
        // total exception-table entries over all methods.
        int methods = 0, stack = 0, locals = 0, exceptions = 0;
        for (ClassFile classFile : ZipUtil.collectClassfiles(jar.getPath())) {
            Methods m = classFile.getMethods();
            methods = Math.max(methods, m.size());
            for (int i = 0; i < m.size(); i++) {
                CodeAttribute code = m.getAt(i).getCode();
                // Methods without a Code attribute, such as native or abstract ones, are skipped.
                if (code != null) {
                    stack = Math.max(stack, code.getMaxStack());
                    locals = Math.max(locals, code.getMaxLocals());
                    exceptions += code.getExceptionTable().length;
                }
            }
        }
        assertTrue(output, output.contains("MaxMethodCount: " + methods + " app/Main\n"));
        assertTrue(output, output.contains("MaxStack: " + stack + " app/Main#main([Ljava/lang/String;)V\n"));
        // Only the value is checked here; the method it belongs to is not.
        assertTrue(output, output.contains("MaxLocals: " + locals + " "));
        assertTrue(output, output.endsWith("ExceptionCount: " + exceptions + "\n"));
        assertEquals(1, exceptions);
    }
}
