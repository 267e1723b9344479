/*
 * Orders the static initializer methods of a set of class files so that each one comes after the
 * initializers of the classes its bytecode references. Callers register class files with add(),
 * then sort() visits every registered class depth-first. A class is marked visited, its <clinit>
 * bytecode is scanned for field, method, new and type-check references, each referenced class is
 * visited first, and only then is its initializer appended. The visited set, result list and
 * method-to-class map persist across calls, so sort() is meant to run once after all add() calls.
 * getClassFileFromMethod only answers for methods that sort() has placed.
 */
package bralaria;

import bralaria.javaClass.ArrayDescriptor;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.CodeWalker;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.Method;
import bralaria.javaClass.Methods;
import bralaria.javaClass.attribute.CodeAttribute;
import bralaria.javaClass.constant.ConstantClass;
import bralaria.javaClass.constant.ConstantFieldRef;
import bralaria.javaClass.constant.ConstantRef;
import bralaria.utils.ByteOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ClassInitMethodSorter {
    /**
     * Names already visited by the depth-first walk. A class is marked before its references are
     * followed, so a cycle stops here instead of recursing forever. For example, if A's and B's
     * initializers reference each other, sort(A) reaches B, B's scan returns early on A, and B
     * lands before A.
     */
    private HashSet<String> classSet = new HashSet ();
    private HashMap<String,ClassFile> className2ClassFile = new HashMap ();
    /**
     * Result list, built in post-order: an initializer is appended only after every registered
     * class it references has been visited.
     */
    private ArrayList<Method> sorted = new ArrayList ();
    private HashMap<Method,ClassFile> method2classFile = new HashMap ();

    public ClassInitMethodSorter () {
    }

    public void add (ClassFile[] classFiles) {
        for ( ClassFile classFile : classFiles ) {
            // Keyed by class name, so a later class file with the same name replaces the earlier
            // one. Only names registered here are ever visited; references to other classes are
            // dropped in sort(String).
            className2ClassFile.put ( classFile.getClassName (),classFile );
        }
    }

    public ClassFile getClassFileFromMethod (Method classInitMethod) {
        return method2classFile.get ( classInitMethod );
    }

    /**
     * Sorted methods
     */

    public ArrayList<Method> sort () {
        // HashMap iteration order decides the relative order of initializers that do not depend on
        // each other.
        Iterator<String> it = className2ClassFile.keySet ().iterator ();
        while ( it.hasNext () ) {
            sort ( it.next () );
        }
        return sorted;
    }

    private Method findClassInitMethod (ClassFile classFile) {
        Methods methods = classFile.getMethods ();
        int size = methods.size ();
        for ( int i = 0; i < size; i++ ) {
            if ( methods.getAt ( i ).getName ().equals ( "<clinit>" ) ) {
                return methods.getAt ( i );
            }
        }
        return null;
    }

    private void sort (String className) {
        ClassFile classFile = className2ClassFile.get ( className );
        if ( classFile == null ) {
            return;
        }
        if ( classSet.contains ( className ) ) {
            return;
        }
        classSet.add ( className );
        Method classInitMethod = findClassInitMethod ( classFile );
        // A class without <clinit> stays marked visited, but its references are not followed,
        // since there is no code to scan.
        if ( classInitMethod == null ) {
            return;
        }
        method2classFile.put ( classInitMethod,classFile );
        // Dependencies are visited before the append, e.g. if A's initializer reads a static of B,
        // B's <clinit> is appended first and A's second.
        doClassInitMethod ( classFile,classInitMethod );
        sorted.add ( classInitMethod );
    }

    private void doClassInitMethod (ClassFile classFile,Method classInitMethod) {
        ConstantPool constantPool = classFile.getConstantPool ();
        // Reads the raw bytecode of the Code attribute; operands are read big-endian because JVM
        // instruction operands are big-endian.
        byte[] ops = classInitMethod.getAttributes ().getFirst ( CodeAttribute.class ).getCode ();
        BufferReader br = new BufferReader ( ops,ByteOrder.BIG );

        CodeWalker cw = new CodeWalker ( ops );
        int pos = 0;
        // pos is advanced only by cw.skip(), which the loop relies on to yield the start of the
        // next instruction, so operand bytes are never decoded as opcodes.
        while ( pos < ops.length ) {
            int opcode = ops[pos] & 0xFF;
            switch ( opcode ) {
                case 178: // getstatic
                case 179: // putstatic
                case 180: // getfield
                case 181: // putfield: record dependency
                    // The two bytes after the opcode are an unsigned constant pool index; the
                    // field reference names the class that owns the field, and that class is
                    // visited.
                    int index = br.readUnsignedShort (pos + 1);
                    ConstantFieldRef f = (ConstantFieldRef)constantPool.getAt ( index );
                    sort (f.getClassName ());
                    break;
                case 182: // invokevirtual
                case 183: // invokespecial
                case 184: // invokestatic
                case 185: // invokeinterface: record dependency
                    index = br.readUnsignedShort (pos + 1);
                    ConstantRef m = (ConstantRef)constantPool.getAt ( index );
                    sort (m.getClassName ());
                    break;
                case 187: // new
                    index = br.readUnsignedShort (pos + 1);
                    ConstantClass clazz = (ConstantClass)constantPool.getAt ( index );
                    sort (clazz.getName ());
                    break;
                case 189: // anewarray
                case 197: // multianewarray
                case 192: // checkcast
                case 193: // instanceof
                    index = br.readUnsignedShort (pos + 1);
                    clazz = (ConstantClass)constantPool.getAt ( index );
                    String className = clazz.getName ();
                    // Array class names start with '['; for an array of references its reference
                    // name is visited, and arrays of primitives add no dependency.
                    if ( className.startsWith ( "[" ) ) {
                        ArrayDescriptor ad = new ArrayDescriptor ( className );
                        if ( !ad.isNativeArray () ) {
                            sort (ad.getReferenceName ());
                        }
                    } else {
                        sort (className);
                    }
                    break;
            }
            pos = cw.skip ();
        }
    }
}
