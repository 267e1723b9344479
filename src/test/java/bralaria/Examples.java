package bralaria;

import bralaria.utils.def.DefFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * Builds the README's examples as its commands do: compiles the runtime and the application,
 * jars them and links rt. Also compiles and jars test input the same way.
 */
public class Examples {
    public static final File DIR = new File("target/examples");
    public static final File RT_CLASSES = new File(DIR, "rt");

    /**
     * Read and set only inside the synchronized buildRt, so rt is built once per JVM.
     */
    private static boolean built;

    /** Compiles, jars and links rt (examples/rt.def) once. */
    public static synchronized void buildRt() throws Exception {
        if (built) {
            return;
        }
        compile(RT_CLASSES, null, new File("examples/rt/java/lang"));
        // Needs the rt classes compiled first, since every compile uses them as -bootclasspath.
        compile(new File(DIR, "app"), null, new File("examples/app/app"));
        jar(RT_CLASSES, new File(DIR, "rt.jar"));
        jar(new File(DIR, "app"), new File(DIR, "app.jar"));
        new DefFileConfig("examples/rt.def").doConfig();
        // Set only after every step succeeded, so a failed build runs again on the next call.
        built = true;
    }

    /** Links examples/app.def after rt. */
    public static void linkApp() throws Exception {
        buildRt();
        new DefFileConfig("examples/app.def").doConfig();
    }

    /** Loads a link configuration to change before it is linked. */
    public static DefFile config(String file) throws Exception {
        DefFile def = new DefFile();
        def.load(file);
        return def;
    }

    /** Compiles the .java files below srcDir for Java 8 against the example runtime. */
    public static void compile(File dest, String classPath, File... srcDirs) throws IOException {
        dest.mkdirs();
        // -bootclasspath replaces the JDK's classes, so java.lang resolves to the example runtime.
        List<String> args = new ArrayList<String>(Arrays.asList("-nowarn", "-source", "8", "-target", "8",
            "-bootclasspath", RT_CLASSES.getPath(), "-d", dest.getPath()));
        if (classPath != null) {
            args.add("-cp");
            args.add(classPath);
        }
        for (File srcDir : srcDirs) {
            collect(srcDir, args);
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("javac failed: " + args);
        }
    }

    private static void collect(File dir, List<String> files) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, files);
            } else if (f.getName().endsWith(".java")) {
                files.add(f.getPath());
            }
        }
    }

    /** Runs a command in dir and returns what it printed; fails if it exits with an error. */
    public static String run(File dir, String... command) throws Exception {
        // Errors go into the same stream, so the failure text holds both. The output is read fully
        // before waitFor so the process cannot block on a full pipe.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        String output = out.toString("UTF-8");
        if (process.waitFor() != 0) {
            throw new AssertionError(Arrays.toString(command) + ":\n" + output);
        }
        return output;
    }

    /** Writes the files below dir into a jar, as jar cf JAR -C dir . does. */
    public static void jar(File dir, File jar) throws IOException {
        // Writes no manifest. Entry names are relative to dir with / separators, and folders get
        // no entries of their own.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        add(dir, "", out);
        out.close();
    }

    private static void add(File dir, String prefix, JarOutputStream out) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                add(f, prefix + f.getName() + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }
}
