/*
 * Base for field, method and interface-method references: the constructor reads two unsigned
 * 16-bit indices, class first, then name-and-type. The getters resolve them through the pool only
 * when called, so a referenced entry may sit later in the pool.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constant pool entry describing an object reference (Class#Name#Descriptor)
 *
 */
public class ConstantRef extends ConstantPoolEntry {
    protected int classIndex;
    protected int nameTypeIndex;

    public ConstantRef(int tag, DataInputStream in, ConstantPool constantPool) throws IOException {
        super(tag, constantPool);
        classIndex = in.readUnsignedShort();
        nameTypeIndex = in.readUnsignedShort();
    }

    public int getClassIndex() {
        return classIndex;
    }

    public int getNameTypeIndex() {
        return nameTypeIndex;
    }

    public String getClassName() {
        return ((ConstantClass) getConstantPool().getAt(classIndex)).getName();
    }

    public ConstantNameAndType getNameAndType() {
        return (ConstantNameAndType) getConstantPool().getAt(nameTypeIndex);
    }

    /**
     * Chains the class name and the name-and-type id, e.g. "java/lang/Object#<init>#()V".
     */
    public String getId() {
        return getClassName() + '#' + getNameAndType().getId();
    }
}
