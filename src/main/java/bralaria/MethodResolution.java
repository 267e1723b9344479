package bralaria;

import bralaria.javaClass.AccessFlags;

/**
 * Instances of this class represent the resolution of a method reference. In fact,
 * such a resolution holds all the information required for a reference to a method.
 */
public class MethodResolution {
    /** The name of the referenced method's declaring class. */ 
    private String className;
    
    /** The signature of the referenced method. */ 
    private String methodSignature;
    
    /** The index of the method's class file in the set of import class files. */
    private int importIndex;
    
    /** 
     * The index of this method in the method table or, for native methods, 
     * in the native table.
     */
    private int index = -1;
    
    /** The method's access flags. */
    private int methodFlags;
    
    /** The access flags of the method's defining class. */
    private int classFlags;
    
    /**
     * See {@link MethodInfo#getGetter1For()}.
     */
    private int getter1For = -1;
    
    /**
     * See {@link MethodInfo#getGetter2For()}.
     */
    private int getter2For = -1;
    
    /** The referenced method's native identifier. */
    private NativeMethodId nativeMethodId;
    
    /**
     * Creates a new instance for a non-native method.
     * 
     * @param className the name of the method's class
     * @param methodSignature the method's signature
     * @param importIndex the index of the import class file in the list of imports
     * @param index the index of the method
     * @param methodFlags the method's access flags
     * @param classFlags the access flags of the method's declaring class
     */
    public MethodResolution
        (String className, String methodSignature, 
        int importIndex, int index, int methodFlags, int classFlags) {
        this.className = className;
        this.methodSignature = methodSignature;
        this.importIndex = importIndex;
        this.index = index;
        this.methodFlags = methodFlags;
        this.classFlags = classFlags;
    }
    
    /**
     * Creates a new instance for native method.
     * 
     * @param className the name of the method's class
     * @param methodSignature the method's signature
     * @param importIndex the index of the import class file in the list of imports
     * @param methodFlags the method's access flags
     * @param classFlags the access flags of the method's declaring class
     */
    public MethodResolution
        (String className, String methodSignature, int importIndex, int methodFlags, int classFlags) {
        this.className = className;
        this.importIndex = importIndex;
        // Native resolutions start with index -1 and no setter changes it. getIndex therefore
        // always throws for instances built by this constructor.
        this.index = -1;
        this.methodSignature = methodSignature;
        this.methodFlags = methodFlags;
        this.classFlags = classFlags;
    }
    
    /**
     * This is used only for the error message in getIndex. The format matches MethodInfo.getId.
     */
    private String getMethodId() {
        return className + '#' + methodSignature;
    }
    
    /**
     * Gets the name of the resolved method's class name
     * 
     * @return the name of the resolved method's class name
     */
    public String getClassName() {
        return className;
    }
    
    /**
     * Gets the index of the resolved method's class file into the list of import class files.
     * 
     * @return the index of the resolved method's class file into the list of import class files
     * @see #getImportIndexForModule
     */ 
    public int getImportIndex() {
        return importIndex;
    }
    
    /**
     * Gets the index of the resolved method's class file into the list of import class files for
     * the module file.
     * 
     * @return the index of the resolved method's class file into the list of import class files 
     *          for the module file
     * @see #getImportIndex
     */ 
    public int getImportIndexForModule() {
        // This only maps the stored value through Linker. The importIndex field itself is left
        // unchanged.
        return Linker.getImportIndexForModule(importIndex);
    }
    
    /**
     * Gets the index of the resolved method into the method table.
     * 
     * @return the index of the resolved method into the method table
     */ 
    public int getIndex() {
        // A negative index means there is no method table entry. Throw here instead of letting -1
        // be used as a table position.
        if (index < 0) {
            throw new RuntimeException("The index of the resolved method " + getMethodId() + 
                " is invalid.");
        }
        return index;
    }
    
    /**
     * Gets the flags of the resolved method.
     * 
     * @return the flags of the resolved method
     * @see #getClassFlags 
     */ 
    public int getMethodFlags() {
        return methodFlags;
    }
    
    /**
     * Gets the flags of the class defining the resolved method.
     * 
     * @return the flags of the class defining the resolved method
     * @see #getMethodFlags 
     */ 
    public int getClassFlags() {
        return classFlags;
    }

    /**
     * Gets the identifier of the referenced native method.
     * 
     * @return the identifier of the referenced native method
     * @see #setNativeMethodId
     */
    public NativeMethodId getNativeMethodId() {
        return nativeMethodId;
    }
    
    /**
     * Sets the identifier of the referenced native method.
     *  
     * @param nativeMethodId the identifier of the referenced native method
     * @see #getNativeMethodId
     */
    public void setNativeMethodId(NativeMethodId nativeMethodId) {
        this.nativeMethodId = nativeMethodId;
    }
    
    /**
     * Sets the values returned by getGetter1For and getGetter2For.
     * 
     * @param getter1For the field index for which the method is the first getter
     * @param getter2For the field index for which the method is the second getter
     * @see #getGetter1For
     * @see #getGetter2For
     */
    public void setGetterInfo(int getter1For, int getter2For) {
        // Both values are overwritten; pass -1 for the kind that does not apply, matching the
        // defaults. MethodInfo sets at most one of the two per method.
        this.getter1For = getter1For;
        this.getter2For = getter2For;
    }
    
    /**
     * Gets the index of the field for which this method is the first getter.
     * 
     * @return The index of the field for which this method is the first getter.
     * @see MethodInfo#getGetter1For()
     */
    public int getGetter1For() {
        return getter1For;
    }
    
    /**
     * Gets the index of the field for which this method is the second getter (i.e., the
     * method returns a long or double).
     * 
     * @return The index of the field for which this metod is the second getter (i.e., the
     * method returns a long or double).
     * @see MethodInfo#getGetter2For()
     */
    public int getGetter2For() {
        return getter2For;
    }
    
    /**
     * Returns <code>true</code> if the method is final; <code>false</code> if not.
     * 
     * @return <code>true</code> if the method is final; <code>false</code> if not.
     */
    public boolean isFinal() {
        // Both the method bit 0x20000 and the class's ACC_FINAL must be set. Either one alone
        // gives false.
        return (methodFlags & 0x20000) != 0 && 
            (classFlags & AccessFlags.ACC_FINAL) != 0;
    }
}
