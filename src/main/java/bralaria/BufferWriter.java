package bralaria;

import bralaria.utils.ByteOrder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the multi-byte values of a module in the configured byte order.
 */
public class BufferWriter
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ByteOrder byteOrder;
	
	public BufferWriter(ByteOrder byteOrder)
	{
		this.byteOrder = byteOrder;
	}
	
	/**
	 * Writes the low 8 bits of the value.
	 */
	public void writeByte(int value)
	{
		// ByteArrayOutputStream keeps only the low 8 bits, so callers may pass shifted ints
		// unmasked.
		buffer.write(value);
	}
	
	/**
	 * Writes the low 16 bits of the value.
	 */
	public void writeShort(int value)
	{
		if(byteOrder == ByteOrder.BIG)
		{
			// The arithmetic shift may leave high bits set; writeByte drops them.
			writeByte(value >> 8);
			writeByte(value);
		}
		else
		{
			writeByte(value);
			writeByte(value >> 8);
		}
	}
	
	public void writeInt(int value)
	{
		if(byteOrder == ByteOrder.BIG)
		{
			writeShort(value >> 16);
			writeShort(value);
		}
		else
		{
			writeShort(value);
			writeShort(value >> 16);
		}
	}
	
	public void writeLong(long value)
	{
		if(byteOrder == ByteOrder.BIG)
		{
			writeInt((int)(value >> 32));
			writeInt((int)value);
		}
		else
		{
			writeInt((int)value);
			writeInt((int)(value >> 32));
		}
	}
	
	/**
	 * Writes the number of UTF-8 bytes of the string as a short, then those bytes.
	 */
	public void writeUtf8(String s)
	{
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		// Only the low 16 bits of the byte count are written, so the string must encode to at most
		// 65535 bytes.
		writeShort(bytes.length);
		write(bytes);
	}
	
	public void write(byte[] bytes)
	{
		buffer.write(bytes, 0, bytes.length);
	}
	
	public int size()
	{
		return buffer.size();
	}
	
	public byte[] getBytes()
	{
		// Returns a copy, which later writes do not change.
		return buffer.toByteArray();
	}
}
