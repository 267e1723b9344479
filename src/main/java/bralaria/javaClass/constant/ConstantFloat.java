/*
 * Wraps a float constant read as four big-endian IEEE 754 bytes by DataInputStream.readFloat, kept
 * as it was read.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantFloat extends ConstantPoolEntry {
    private float floatVal;

    public ConstantFloat(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_FLOAT, constantPool);
        floatVal = in.readFloat();
    }

    public float getFloatVal() {
        return floatVal;
    }

}
