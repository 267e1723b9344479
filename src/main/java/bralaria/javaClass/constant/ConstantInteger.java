/*
 * Wraps an integer constant read as four big-endian signed bytes by DataInputStream.readInt, so it
 * covers the full int range.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantInteger extends ConstantPoolEntry {
    private int intVal;

    public ConstantInteger(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_INTEGER, constantPool);
        intVal = in.readInt();
    }

    public int getIntVal() {
        return intVal;
    }

}
