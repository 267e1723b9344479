package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds a class-reference constant pool entry: the constructor reads one unsigned 16-bit index,
 * and getName resolves it through the owning pool. A non-UTF8 entry at that index throws
 * ClassCastException.
 */
public class ConstantClass extends ConstantPoolEntry {
    private int nameIndex;

    public ConstantClass(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_CLASS, constantPool);
        nameIndex = in.readUnsignedShort();
    }

    public int getNameIndex() {
        return nameIndex;
    }

    public String getName() {
        return ((ConstantUTF8) getConstantPool().getAt(nameIndex)).getStrVal();
    }
}
