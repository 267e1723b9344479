/*
 * Reads a Deprecated attribute, which carries no data: it consumes the four-byte length and throws
 * on any nonzero value, leaving the stream just past the attribute.
 */
package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;

/**
 * Describes the deprecated attribute of a java class file.
 */
public class DeprecatedAttribute extends Attribute {
    public DeprecatedAttribute(DataInputStream in, ConstantPool cP) throws Exception{
        super(cP);
        int length = in.readInt();
        if(length != 0) {
            throw new Exception("Length of DeprecatedAttribute should be 0. Length: " + length);
        }
    }
}
