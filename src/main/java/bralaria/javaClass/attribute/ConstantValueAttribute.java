package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;

/**
 * Manages the constant value attribute of a field, if it has one.
 */
public class ConstantValueAttribute extends Attribute {

    /**
     * This index points to a object of constant pool that contains the initial value of the field.
     */
    private int valueIndex;

    /**
     * Creates a new constant value attribute object.
     *
     * @param constantValueIndex The index constant value attribute points to.
     * @param cP {@link ConstantPool} denoting the class's constant pool.
     */
    public ConstantValueAttribute(int constantValueIndex, ConstantPool cP) {
        // Builds the attribute without reading a stream. The index is stored without any check.
        super(cP);
        valueIndex = constantValueIndex;
    }

    /**
     * Interpreting the data corresponding to a ConstantVal_attribute structure from a given class file using a given DataInputStream.
     */
    public ConstantValueAttribute(DataInputStream in, ConstantPool cP) throws Exception{
        super(cP);
        // The body is exactly one u2 constant pool index, so any length other than 2 is rejected
        // before the index is read.
        int length = in.readInt();
        if(length != 2) {
            throw new Exception("L\u00e4nge sollte 2 sein. Gelesen: " + length);
        }
        valueIndex = in.readUnsignedShort();
    }

    /**
     * Gets the valueIndex field.
     * @return The valueIndex field.
     */
    public int getValueIndex() {
        return valueIndex;
    }

    /**
     * Sets the valueIndex field.
     * @param index The valueIndex field.
     */
    public void setValueIndex(int index) { valueIndex = index; };

}
