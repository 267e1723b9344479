package bralaria;

import bralaria.javaClass.AccessFlags;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.Method;

/**
 * Instances of this class represent a method of a class or an interface together with the
 * flags the module gives it. Abstract methods are represented by this class directly.
 */
public class AbstractMethodInfo {
    /** The class file of the class defining this method. */
    protected ClassFile classFile;
    
    /** The binary model of this method. */
    protected Method method;
    
    /** The module flags of this method. */
    protected int flags;
    
    /**
     * Creates a new instance and computes the module flags from the Java access flags.
     * 
     * @param classFile the class file of the class defining this method
     * @param method the binary model of this method
     */
    public AbstractMethodInfo(ClassFile classFile, Method method) {
        this.classFile = classFile;
        this.method = method;
        // Bit 0x02 marks static; isVirtualMethodFlags tests it together with 0x10000.
        if (method.hasAccessFlag(AccessFlags.ACC_STATIC)) {
            flags |= 0x02;
        }
        // Bit 0x04 is set by name alone for the static initializer.
        if (method.getName().equals("<clinit>")) {
            flags |= 0x04;
        }
        if (method.hasAccessFlag(AccessFlags.ACC_NATIVE)) {
            flags |= 0x10;
        }
        // Bit 0x10000 marks private; like 0x02 it rules the method out of virtual dispatch.
        if (method.hasAccessFlag(AccessFlags.ACC_PRIVATE)) {
            flags |= 0x10000;
        }
        if (method.hasAccessFlag(AccessFlags.ACC_FINAL)) {
            flags |= 0x20000;
        }
    }
    
    /**
     * Checks if the given module flags describe a virtual method, i.e. one that is neither
     * static nor private.
     * 
     * @param flags the module flags of a method
     * @return <code>true</code> if the method is virtual
     */
    public static boolean isVirtualMethodFlags(int flags) {
        // 0x10002 is the private bit 0x10000 plus the static bit 0x02, and either one makes the
        // method non-virtual. Example: flags 0x20000, final only, give true.
        return (flags & 0x10002) == 0;
    }
    
    /**
     * Gets the class file of the class defining this method.
     * 
     * @return the class file of the class defining this method
     */
    public ClassFile getClassFile() {
        return classFile;
    }
    
    /**
     * Gets the binary model of this method.
     * 
     * @return the binary model of this method
     */
    public Method getMethod() {
        return method;
    }
    
    /**
     * Gets the module flags of this method.
     * 
     * @return the module flags of this method
     */
    public int getFlags() {
        return flags;
    }
    
    /**
     * Gets the method id: the name of the defining class and the signature delimited by '#'.
     * 
     * @return the method id
     */
    public String getId() {
        // equals and hashCode depend only on this string.
        return classFile.getClassName() + '#' + method.getSignature();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two infos are equal when class name and signature match, even if their flags or Method
        // objects differ.
        return obj instanceof AbstractMethodInfo && getId().equals(((AbstractMethodInfo) obj).getId());
    }
    
    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
