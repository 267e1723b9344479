/*
 * Method reference constant: the reading and resolution of the class and name-and-type indices all
 * come from ConstantRef, with only the tag set here.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constant pool entry describing a method (Class#Name#Descriptor)
 *
 */
public class ConstantMethodRef extends ConstantRef {
    public ConstantMethodRef(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_METHOD_REF, in, constantPool);
    }
}
