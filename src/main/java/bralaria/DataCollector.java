package bralaria;

import bralaria.javaClass.AccessFlags;
import bralaria.javaClass.ArrayDescriptor;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.CodeWalker;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.Method;
import bralaria.javaClass.Methods;
import bralaria.javaClass.attribute.CodeAttribute;
import bralaria.javaClass.constant.ConstantString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * DataCollector collects the classes, interfaces, arrays and strings
 * of a module.
 * You must override collectClasses() method
 */
public abstract class DataCollector {
    /**
     * Produced data: list with classes, interfaces. The same type can't be added more the once
     */
    protected ArrayList<ClassFile> classes = new ArrayList ();
    protected ArrayList<ClassFile> interfaces = new ArrayList ();
    /**
     * Names of all added classes and interfaces; it is the duplicate key for both lists, and
     * subclasses also put ignored names here.
     */
    protected HashSet<String> classNames = new HashSet ();
    /**
     * Produced data: list with arrays. The same type can't be added more the once
     */
    protected HashSet<ArrayDescriptor> arrays = new HashSet ();
    /**
     * Produced data: list with strings
     */
    protected HashSet<String> strings = new HashSet ();
    /**
     * List of modules to import
     */
    protected ModuleDef[] imports;
    /**
     * List of ignored class name prefixes
     */
    protected String[] ignoreList;

    public void setImports (ModuleDef[] imports) {
        this.imports = imports;
    }

    public void setIgnore (String[] ignore) {
        this.ignoreList = ignore;
    }


    /**
     * @return list with strings encountered during collecting
     */

    public HashSet<String> getStrings () {
        return strings;
    }

    /**
     * Returns all collected classes. Double entries are removed.
     */

    public ClassFile[] getClasses () {
        return classes.toArray ( new ClassFile[classes.size ()] );
    }

    public ClassFile[] getInterfaces () {
        return interfaces.toArray ( new ClassFile[interfaces.size ()] );
    }

    /**
     * Returns all collected arrays. Double entries are removed.
     */

    public ArrayDescriptor[] getArrays () {
        return arrays.toArray ( new ArrayDescriptor[arrays.size ()] );
    }



    /**
     * Prefixes are matched against the slash-form class name with startsWith, so "a/b" ignores
     * "a/b/C" and also "a/bc/D".
     */
    protected boolean isIgnored (ClassFile classFile) {
        if ( ignoreList != null ) {
            String className = classFile.getClassName ();
            for ( int i = 0; i < ignoreList.length; i++ ) {
                if ( className.startsWith ( ignoreList[i] ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void addClassFile (ClassFile classFile) {
        if ( isIgnored ( classFile )) {
            return;
        }
        // add returns false for a name seen before, so the first ClassFile with a name is kept and
        // later ones are dropped.
        if ( classNames.add ( classFile.getClassName () ) ) {
            if ( classFile.isInterface () ) {
                interfaces.add ( classFile );
            } else {
                classes.add ( classFile );
            }
        }
    }

    protected void addArray (String type) {
        if ( !ArrayDescriptor.isArray ( type ) ) {
            throw new RuntimeException ( "Descriptor " + type + " stellt kein Array dar." );
        }
        arrays.add ( new ArrayDescriptor ( type ) );
    }

    protected boolean containsClassOrInterface (String className) {
        if ( classNames.contains ( className )) {
            return true;
        }
        return false;
    }

    /**
     * A null imports array means no modules are imported and the answer is false.
     */
    protected boolean isImportedClassOrInterface (String className) {
        if ( imports != null ) {
            for ( int i = 0; i < imports.length; i++ ) {
                if ( imports[i].containsClass ( className ) ) {
                    return true;
                }
                if ( imports[i].containsInterface( className ) ) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Collects all the needed classes and the strings used in their code
     */

    public void collect () throws Exception {
        // Strings are read from the collected classes, so collectClasses must run first.
        collectClasses();
        collectStrings();
    }

    public abstract void collectClasses () throws Exception;

    // --------------------------------------------------------------------
    // functions that can be overridden
    // --------------------------------------------------------------------

    protected void collectStrings () {
        // Interfaces are scanned as well, since their non-abstract methods can load string
        // constants.
        Iterator<ClassFile> it = classes.iterator ();
        collectStringsFromCodeStream ( it );
        it = interfaces.iterator ();
        collectStringsFromCodeStream ( it );
    }

    private void collectStringsFromCodeStream (Iterator<ClassFile> it) {
        while ( it.hasNext () ) {
            ClassFile classFile = it.next ();
            Methods methods = classFile.getMethods ();
            int size = methods.size ();
            for ( int m = 0; m < size; m++ ) {
                Method method = methods.getAt ( m );
                // abstract and native methods have no code
                if ( (method.getAccessFlags () & (AccessFlags.ACC_ABSTRACT | AccessFlags.ACC_NATIVE)) != 0 ) {
                    continue;
                }
                ConstantPool constantPool = classFile.getConstantPool ();
                byte[] code = method.getAttributes ().getFirst ( CodeAttribute.class ).getCode ();
                CodeWalker cw = new CodeWalker ( code );
                int pos = 0;
                while ( pos < code.length ) {
                    int index;
                    // Only ldc takes a one-byte unsigned index; ldc_w takes two bytes big endian,
                    // e.g. 0x01 0x02 gives index 258.
                    switch ( code[pos] ) {
                        case 18: // ldc
                            index = code[pos + 1] & 0xFF;
                            break;
                        case 19: // ldc_w
                            index = ((code[pos + 1] & 0xFF) << 8) | (code[pos + 2] & 0xFF);
                            break;
                        default:
                            index = -1;
                    }
                    // Only String constants are kept; other constants loaded by ldc or ldc_w are
                    // skipped.
                    if ( index != -1 ) { // opcode is one of ldc or ldc_w
                        if ( constantPool.getAt ( index ) instanceof ConstantString ) {
                            ConstantString constantString = (ConstantString)constantPool.getAt ( index );
                            strings.add ( constantString.getString () );
                        }
                    }
                    // CodeWalker gives the next instruction start, so operand bytes are never read
                    // as opcodes.
                    pos = cw.skip ();
                }
            }
        }
    }
}
