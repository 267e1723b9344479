package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constant pool entry describing a method in an interface (Class#Name#Descriptor)
 *
 */
public class ConstantInterfaceMethodRef extends ConstantRef {
    /**
     * Same layout as a method ref; only the tag marks this as an interface method.
     */
    public ConstantInterfaceMethodRef(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_INTERFACE_METHOD_REF, in, constantPool);
    }
}
