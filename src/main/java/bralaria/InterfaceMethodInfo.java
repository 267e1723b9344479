package bralaria;

import bralaria.javaClass.ClassFile;
import bralaria.javaClass.Method;

/**
 * Instances of this class represent an interface method reference.
 */
public class InterfaceMethodInfo extends AbstractMethodInfo {
    /**
     * Creates a new instance.
     * 
     * @param classFile the class file of the class defining the interface
     * @param method the binary model of the method
     */
    public InterfaceMethodInfo(ClassFile classFile, Method method) {
        // This adds no state of its own. The type alone marks the method as referenced through an
        // interface.
        super(classFile, method);
    }
}
