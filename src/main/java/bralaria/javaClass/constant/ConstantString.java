/*
 * Holds a string constant as an index into the pool. getString resolves it only when called, so
 * the UTF8 entry may come later in the pool, and a wrong entry type throws ClassCastException.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantString extends ConstantPoolEntry {
    private int stringIndex;

    public ConstantString(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_STRING, constantPool);
        stringIndex = in.readUnsignedShort();
    }

    public int getStringIndex() {
        return stringIndex;
    }

    public String getString() {
        return ((ConstantUTF8) getConstantPool().getAt(stringIndex)).getStrVal();
    }

}
