/*
 * Field reference constant: the reading and resolution of the class and name-and-type indices all
 * come from ConstantRef, with only the tag set here.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constant pool entry describing a field (Class#Name#Descriptor)
 *
 */
public class ConstantFieldRef extends ConstantRef
{
    public ConstantFieldRef(DataInputStream in, ConstantPool constantPool) throws IOException
    {
        super(CONSTANT_FIELD_REF,in,constantPool);
    }
}
