/*
 * Holds a UTF8 entry read by readUTF, which takes a two-byte length and modified UTF-8 bytes;
 * malformed bytes throw UTFDataFormatException.
 */
package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantUTF8 extends ConstantPoolEntry {
    private String strVal;

    public ConstantUTF8(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_UTF8, constantPool);
        strVal = in.readUTF();
    }

    public String getStrVal() {
        return strVal;
    }

}
