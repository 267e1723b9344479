/*
 * Holds a name-and-type pair: the constructor reads two unsigned 16-bit indices, name first, and
 * the getters resolve each one through the owning pool to a ConstantUTF8 string at call time.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constant pool entry of a name and type pair
 *
 */
public class ConstantNameAndType extends ConstantPoolEntry {
    private int nameIndex;
    private int descriptorIndex;

    public ConstantNameAndType(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_NAME_AND_TYPE, constantPool);
        nameIndex = in.readUnsignedShort();
        descriptorIndex = in.readUnsignedShort();
    }

    public int getNameIndex() {
        return nameIndex;
    }

    public int getDescriptorIndex() {
        return descriptorIndex;
    }

    /**
     * Both string getters throw ClassCastException if their index does not point to a UTF8 entry.
     */
    public String getName() {
        return ((ConstantUTF8) getConstantPool().getAt(nameIndex)).getStrVal();
    }

    public String getDescriptor() {
        return ((ConstantUTF8) getConstantPool().getAt(descriptorIndex)).getStrVal();
    }

    /**
     * Joins name and descriptor with '#', e.g. "run" and "()V" give "run#()V".
     */
    public String getId() {
        return getName() + '#' + getDescriptor();
    }
}
