/*
 * Checks that BufferWriter writes the same values in both byte orders, keeping only the low bits
 * each width holds and writing a string as a 16-bit length followed by its UTF-8 bytes.
 */
package bralaria;

import static org.junit.Assert.assertArrayEquals;

import bralaria.utils.ByteOrder;

import org.junit.Test;

public class BufferWriterTest {
    private static byte[] write(ByteOrder order) {
        BufferWriter writer = new BufferWriter(order);
        writer.writeByte(-1);
        writer.writeShort(-1);
        writer.writeShort(0x1234);
        writer.writeInt(0x12345678);
        writer.writeLong(0x0102030405060708L);
        writer.writeUtf8("\u00e4");
        return writer.getBytes();
    }

    @Test
    public void writesBothByteOrdersKeepingLowBits() {
        // Little order reverses each multi-byte value: 0x1234 gives 34 12, the long gives 8 down
        // to 1, and the two-byte length of the encoded string gives 2 0.
        assertArrayEquals(new byte[] {-1, -1, -1, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12,
            8, 7, 6, 5, 4, 3, 2, 1, 2, 0, (byte) 0xC3, (byte) 0xA4}, write(ByteOrder.LITTLE));
        assertArrayEquals(new byte[] {-1, -1, -1, 0x12, 0x34, 0x12, 0x34, 0x56, 0x78,
            1, 2, 3, 4, 5, 6, 7, 8, 0, 2, (byte) 0xC3, (byte) 0xA4}, write(ByteOrder.BIG));
    }
}
