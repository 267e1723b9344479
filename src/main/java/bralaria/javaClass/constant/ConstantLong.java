package bralaria.javaClass.constant;

import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ConstantPoolEntry;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Long (64 bit) integer constant
 *
 */
public class ConstantLong extends ConstantPoolEntry {
    /**
     * Full signed 64-bit value, read in one piece rather than as two 32-bit halves.
     */
    private long longVal;

    /**
     * Read from DataInputStream to construct Long
     *
     * @param in           DataInputStream to read from
     * @param constantPool the constantPool that owns this ConstantLong
     * @throws IOException if DataInputStream read fails
     */
    public ConstantLong(DataInputStream in, ConstantPool constantPool) throws IOException {
        super(CONSTANT_LONG, constantPool);
        // Eight big-endian bytes; the second pool slot this entry covers has no bytes of its own
        // in the stream.
        longVal = in.readLong();
    }

    /**
     * Get used cell count.
     * <p>
     * Long and Double entries take up two entries in the Constant
     * Pool.
     *
     * @return used cell count
     */
    @Override
    public int getUsedCellCount() {
        return 2;
    }

    public long getLongVal() {
        return longVal;
    }
}
