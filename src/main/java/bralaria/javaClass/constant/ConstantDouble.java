/*
 * Wraps a double constant read as eight big-endian bytes by DataInputStream.readDouble.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Double-precision floating point constant
 *
 */
public class ConstantDouble extends ConstantPoolEntry {
    private double doubleVal;

    public ConstantDouble(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_DOUBLE, constantPool);
        doubleVal = in.readDouble();
    }

    /**
     * Returning 2 marks that this entry fills two constant pool cells, as double entries do in the
     * class file format.
     */
    @Override
    public int getUsedCellCount() {
        return 2;
    }

    public double getDoubleVal() {
        return doubleVal;
    }

}
