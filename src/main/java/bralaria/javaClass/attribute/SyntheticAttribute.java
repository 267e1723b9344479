package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;

/**
 * Manages the synthetic attribute of a field or method.
 */
public class SyntheticAttribute extends Attribute {

    /**
     * Creates a synthetic attribute object. If the length of the synthetic attribute isn't 0, an exception is thrown.
     *
     * @param in {@link java.io.DataInputStream} linked to the class file.
     * @param cP {@link ConstantPool} denoting the class's constant pool.
     * @throws Exception If the length of the synthetic attribute isn't 0.
     */
    public SyntheticAttribute(DataInputStream in, ConstantPool cP) throws Exception {
        super(cP);
        int length = in.readInt();
        // The attribute carries no body, so any nonzero length is rejected and nothing else is
        // read.
        if(length != 0) {
            throw new Exception("Length of SyntheticAttribute should be 0. It is: " + length);
        }
    }
}
