/*
 * Rewrites stack trace text in which classes and methods appear as a short module name plus a
 * numeric index, replacing them with readable names taken from per-module .def files found on the
 * given paths. decode splits the text into lines and passes each one to decodeLine, which matches
 * either an exception header or an indented frame. Headers are resolved with getClassName, and
 * frames with getMethodId, which combines normalizeSig, getSrcFile and getLine. Loaded ModuleDef
 * objects are cached in moduleDefs and shared by every lookup. Any line that fails to match or
 * resolve is returned unchanged.
 */
package bralaria.misc;

import bralaria.ModuleDef;
import bralaria.utils.def.DefMap;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExceptionParser {
    private URLClassLoader urlClassLoader;
    private HashMap<String, ModuleDef> moduleDefs = new HashMap<String, ModuleDef>();

    /**
     * Matches a header such as "Caused by: ab 12: message". Group 2 is the module name of 1 to 16
     * non-space characters, group 3 the class index of at most five digits, so parseInt cannot
     * overflow, and group 4 is the optional message.
     */
    Pattern exceptionPattern = Pattern.compile("^(Caused by: )?([^\\s]{1,16}) ([0-9]{1,5})(:.*?)?\\r?\\n?$");
    /**
     * Matches a frame made of a tab, a module name, a method index and a pc. A line that starts
     * with a tab never matches the header pattern, because its module group excludes whitespace.
     */
    Pattern framePattern = Pattern.compile("^\t([^\\s]{1,16}) ([0-9]{1,5}) ([0-9]{1,5})\\r?\\n?$");

    /**
     * Turns each path, a directory or jar, into a file URL so that findModule can search them for
     * .def resources; a path that fails to convert only prints a stack trace.
     */
    public ExceptionParser(String paths[]) {
        URL urls[] = new URL[paths.length];
        for (int i = 0; i < urls.length; i++) {
            try {
                urls[i] = new File(paths[i]).toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        urlClassLoader = new URLClassLoader(urls);

    }

    /**
     * Loads "<moduleName>.def" on first use and caches it. A missing resource or a load error
     * returns null and is not cached, so later calls try again.
     */
    private ModuleDef findModule(String moduleName) {
        if (moduleDefs.containsKey(moduleName))
            return moduleDefs.get(moduleName);

        ModuleDef module = null;
        URL url = urlClassLoader.findResource(moduleName + ".def");
        if (url != null) {

            try {
                InputStream in = url.openStream();
                try {
                    module = new ModuleDef(in);
                } finally {
                    in.close();
                }
                // Only reached after ModuleDef was built, so the cache never holds null.
                moduleDefs.put(moduleName, module);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return module;
    }

    /**
     * Returns the class name in dotted form, e.g. "com/x/Foo" becomes "com.x.Foo". It returns null
     * when the lookup throws, including the NullPointerException raised when the module was not
     * found.
     */
    private String getClassName(String moduleName, int ix) {
        ModuleDef moduleDef = findModule(moduleName);
        try {
            DefMap classDef = moduleDef.getClassDef(ix);
            String name = classDef.getStr("name");
            if (name != null)
                name = name.replace('/', '.');

            return name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Turns a method name plus JVM descriptor into Java form, e.g. "foo(ILjava/lang/String;[[B)V"
     * gives "foo(int,java.lang.String,byte[][])". The name is copied as is, each parameter is
     * translated, and the return type after ')' is dropped. Malformed input throws a
     * RuntimeException, including ArrayIndexOutOfBoundsException when an 'L' type has no ';'.
     */
    private static String normalizeSig(String sig) {
        StringBuilder sb = new StringBuilder();

        char c[] = sig.toCharArray();

        int i = 0;

        for (; i < c.length; i++) {
            if (c[i] == '(') break;
            sb.append(c[i]);
        }

        if (i >= c.length || c[i] != '(')
            throw new RuntimeException("Illegal format");

        // Copies '(' and moves i onto the first parameter character.
        sb.append(c[i++]);

        int param = 0;
        while (i < c.length && c[i] != ')') {
            if (param > 0)
                sb.append(',');

            switch (c[i]) {
                // Object type: skips the 'L' and copies up to the ';' with slashes made dots. It
                // leaves i on the ';' so that the i++ below steps past it.
                case 'L':
                    i++;
                    for (; c[i] != ';'; i++)
                        sb.append(c[i] == '/' ? '.' : c[i]);
                    break;

                case '[':
                    // Counts the leading brackets, translates the element type, then appends one
                    // "[]" per bracket, so "[[B" becomes "byte[][]".
                    int arrayCnt = 0;
                    while (c[i] == '[') {
                        i++;
                        arrayCnt++;
                    }

                    switch (c[i]) {
                        case 'L':
                            i++;
                            for (; c[i] != ';'; i++) {
                                sb.append(c[i] == '/' ? '.' : c[i]);
                            }
                            break;

                        case 'B':
                            sb.append("byte");
                            break;
                        case 'C':
                            sb.append("char");
                            break;
                        case 'D':
                            sb.append("double");
                            break;
                        case 'F':
                            sb.append("float");
                            break;
                        case 'J':
                            sb.append("long");
                            break;
                        case 'I':
                            sb.append("int");
                            break;
                        case 'S':
                            sb.append("short");
                            break;
                        case 'Z':
                            sb.append("boolean");
                            break;
                        default:
                            throw new RuntimeException("Illegal format");
                    }

                    while (arrayCnt-- > 0) {
                        sb.append("[]");
                    }
                    break;

                case 'B':
                    sb.append("byte");
                    break;
                case 'C':
                    sb.append("char");
                    break;
                case 'D':
                    sb.append("double");
                    break;
                case 'F':
                    sb.append("float");
                    break;
                case 'J':
                    sb.append("long");
                    break;
                case 'I':
                    sb.append("int");
                    break;
                case 'S':
                    sb.append("short");
                    break;
                case 'Z':
                    sb.append("boolean");
                    break;
                default:
                    throw new RuntimeException("Illegal format");
            }
            // Every case leaves i on the last character of the parameter, so this moves to the
            // next parameter.
            i++;
            param++;
        }

        // The loop ends either at ')' or past the end of the array; only ')' is accepted.
        if (i >= c.length || c[i] != ')')
            throw new RuntimeException("Illegal format");

        sb.append(c[i]);

        return sb.toString();
    }

    /**
     * Finds the source file for a dotted class name, turning the dots back into slashes for the
     * lookup. Without a srcFile entry it falls back to the simple name, so "com/x/Foo" gives
     * "Foo.java". It throws if the module or the class is missing.
     */
    private String getSrcFile(String moduleName, String className) {
        className = className.replace('.', '/');

        ModuleDef moduleDef = findModule(moduleName);
        DefMap classDef = moduleDef.findClassDef(className);

        if (classDef == null)
            throw new RuntimeException("Class " + className + " not found in module " + moduleName);

        String srcFile = classDef.getStr("srcFile");
        if (srcFile == null) {
            int ix = className.lastIndexOf('/');
            srcFile = className.substring(ix + 1) + ".java";
        }
        return srcFile;
    }

    // Returns the line of the last table entry whose pc lies before the given pc
    private int getLine(DefMap methodDef, int pc) {
        DefMap pcToLine = methodDef.getMap("pcToLine");
        if (pcToLine == null)
            return -1;

        // Relies on getOrder giving pcs in ascending order. With entries 0→10, 5→12, 9→14 and pc
        // 7, the loop records 10 and then 12, stops at 9 and returns 12; pc 0 returns -1.
        int prevLine = -1;
        for (Object pcObj : pcToLine.getOrder()) {
            int currPc = (Integer) pcObj;
            if (pc <= currPc)
                return prevLine;
            prevLine = pcToLine.getInt(pcObj);
        }

        return prevLine;
    }

    /**
     * Builds the text for method ix at the given pc. It returns null on any RuntimeException, such
     * as a missing module, method, definedIn entry or class.
     */
    private String getMethodId(String moduleName, int ix, int pc) {
        ModuleDef moduleDef = findModule(moduleName);
        try {
            DefMap methodDef = moduleDef.getMethodDef(ix);
            String signature = methodDef.getStr("signature");

            try {
                signature = normalizeSig(signature);
                // Also turns slashes into dots in the name part, which normalizeSig copies
                // unchanged, and in a raw signature left as it was.
                signature = signature.replace('/', '.');
            } catch (RuntimeException e) {
                // keep the raw signature if it can't be normalized
            }

            String definedIn = methodDef.getStr("definedIn");
            definedIn = definedIn.replace('/', '.');


            // Looked up even when no line is found, so a class missing from the module makes the
            // whole result null.
            String srcFile = getSrcFile(moduleName, definedIn);
            int lineNo = getLine(methodDef, pc);
            // Without a line the pc is appended, e.g. "com.x.Foo.bar(int) [45]". Otherwise the
            // parameter list is replaced by file and line, e.g. "com.x.Foo.bar(Foo.java:12)", and
            // quoteReplacement keeps any '$' or '\' in the file name literal.
            if (lineNo == -1)
                return definedIn + "." + signature + " [" + pc + "]";
            else
                return definedIn + "." + signature.replaceAll("\\(.*\\)", Matcher.quoteReplacement("(" + srcFile + ":" + lineNo + ")"));

        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Tries the header pattern first, then the frame pattern. On a match, only the span from the
     * module name to the index, or to the pc for a frame, is replaced, so a "Caused by: " prefix,
     * the message and the trailing newline are kept.
     */
    public String decodeLine(String line) {
        Matcher m = exceptionPattern.matcher(line);
        if (m.find()) {
            String moduleName = m.group(2);
            int ix = Integer.parseInt(m.group(3));

            String className = getClassName(moduleName, ix);

            if (className != null) {
                line = line.substring(0, m.start(2)) + className + line.substring(m.end(3));
            }

        } else {
            m = framePattern.matcher(line);
            if (m.find()) {
                String moduleName = m.group(1);
                int ix = Integer.parseInt(m.group(2));
                int pc = Integer.parseInt(m.group(3));

                String methodName = getMethodId(moduleName, ix, pc);

                if (methodName != null) {
                    line = line.substring(0, m.start(1)) + methodName + line.substring(m.end(3));
                }
            }
        }
        return line;
    }

    /**
     * split drops trailing empty lines and each kept line gets '\n' back, so "a\nb" comes out as
     * "a\nb\n". A '\r' before the newline stays in the line, which both patterns allow.
     */
    public String decode(String text) {
        StringBuilder sb = new StringBuilder();
        String lines[] = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = decodeLine(lines[i] + '\n');
            sb.append(line);
        }

        return sb.toString();
    }
}
