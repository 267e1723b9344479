/*
 * Reads one entry of an inner-classes attribute from a stream as four unsigned 16-bit values and
 * keeps them.
 */
package bralaria.javaClass;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An entry of the inner classes attribute.
 */
public class InnerClassesTableEntry {
	private int innerClassInfoIndex;
	private int outerClassInfoIndex;
	private int innerNameIndex;
	private int innerClassAccessFlags;

	/**
	 * Consumes exactly eight bytes; changing the read order would shift every field by one slot.
	 */
	public InnerClassesTableEntry(DataInputStream in) throws IOException {
		innerClassInfoIndex = in.readUnsignedShort();
		outerClassInfoIndex = in.readUnsignedShort();
		innerNameIndex = in.readUnsignedShort();
		innerClassAccessFlags = in.readUnsignedShort();
	}
}
