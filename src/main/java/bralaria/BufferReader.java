/*
 * Reads 16-bit and 32-bit values at absolute positions in a byte array, in big or little byte
 * order; a 32-bit read combines two 16-bit halves.
 */
package bralaria;

import bralaria.utils.ByteOrder;

/**
 * Reads multi-byte values from a byte array in a given byte order.
 */
public class BufferReader
{
	private byte[] buffer;
	private ByteOrder byteOrder;
	
	public BufferReader(byte[] buffer, ByteOrder byteOrder)
	{
		this.buffer = buffer;
		this.byteOrder = byteOrder;
	}
	
	public int readUnsignedShort(int pos)
	{
		int b0 = buffer[pos] & 0xFF;
		int b1 = buffer[pos + 1] & 0xFF;
		return byteOrder == ByteOrder.BIG ? (b0 << 8) | b1 : (b1 << 8) | b0;
	}
	
	public int readShort(int pos)
	{
		// The short cast sign-extends, so 0xFFFE becomes -2.
		return (short)readUnsignedShort(pos);
	}
	
	public int readInt(int pos)
	{
		int s0 = readUnsignedShort(pos);
		int s1 = readUnsignedShort(pos + 2);
		return byteOrder == ByteOrder.BIG ? (s0 << 16) | s1 : (s1 << 16) | s0;
	}
}
