/*
 * Surveys the classes in a JDK runtime jar: every .class entry is parsed with ClassFile, and the
 * scan tracks the class with the most methods, the methods with the largest max stack and max
 * locals, and the total number of exception table entries over all Code attributes. It prints each
 * class's method count as it goes and the four results at the end. A class that fails to parse
 * ends the run, because main rethrows the exception.
 */
package bralaria.misc;

import bralaria.javaClass.ClassFile;
import bralaria.javaClass.Method;
import bralaria.javaClass.Methods;
import bralaria.javaClass.attribute.CodeAttribute;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MethodStackLocalAnalyzer {
    public static void main(String args[]) throws Exception {
        ZipFile zipFile = new ZipFile("C:/Program Files (x86)/Java/jre6/lib/rt.jar");


        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        // The counts start at zero with empty names, so a jar with no classes prints zeros and
        // blanks.
        int maxLocals = 0;
        String maxLocalsMethod = "";

        int maxStack = 0;
        String maxStackMethod = "";

        int maxMethod = 0;
        String maxMethodClass = "";

        int exceptionCnt = 0;

        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();

            if (zipEntry.getName().endsWith(".class")) {
                InputStream in = zipFile.getInputStream(zipEntry);
                DataInputStream din = new DataInputStream(in);
                ClassFile classFile = new ClassFile(din);
                Methods methods = classFile.getMethods();
                if (methods.size() > maxMethod) {
                    maxMethod = methods.size();
                    maxMethodClass = classFile.getClassName();
                }
                System.out.println(methods.size() + " " + classFile.getClassName());

                for (int i = 0; i < methods.size(); i++) {
                    Method method = methods.getAt(i);
                    // Methods without a Code attribute, such as abstract or native ones, are
                    // skipped.
                    CodeAttribute code = method.getAttributes().getFirst(CodeAttribute.class);
                    if (code != null) {
                        int mstack = code.getMaxStack();
                        int mlocals = code.getMaxLocals();
                        // Strict comparison keeps the first method seen when several share the
                        // maximum; each winner is recorded as ClassName#signature.
                        if (mlocals > maxLocals) {
                            maxLocals = mlocals;
                            maxLocalsMethod = classFile.getClassName() + "#" + method.getSignature();
                        }
                        if (mstack > maxStack) {
                            maxStack = mstack;
                            maxStackMethod = classFile.getClassName() + "#" + method.getSignature();
                        }
                        // Counts the handler entries in each exception table, not distinct
                        // exception types.
                        exceptionCnt += code.getExceptionTable().length;
                    }
                }
                // Closing the DataInputStream also closes the entry's stream.
                din.close();
            }

        }
        System.out.println("MaxMethodCount: " + maxMethod + " " + maxMethodClass);
        System.out.println("MaxStack: " + maxStack + " " + maxStackMethod);
        System.out.println("MaxLocals: " + maxLocals + " " + maxLocalsMethod);
        System.out.println("ExceptionCount: " + exceptionCnt);

    }
}
