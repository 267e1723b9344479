package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Describes an attribute, which JavaRed does not know.
 */
public class UnknownAttribute extends Attribute {

    /**
     * Content of the attribute.
     */
    private byte[] bytes;

    /**
     * The attribute's name.
     */
    private String name;

    /**
     * Creates a new unknown attribute and imports its contents.
     * @param attributeName The unknown attribute's name.
     * @param in {@link DataInputStream}, which points to the unknown attribute.
     * @param cP {@link ConstantPool} of the class.
     * @throws IOException If the class file could not be read.
     */
    public UnknownAttribute(String attributeName, DataInputStream in, ConstantPool cP) throws IOException{
        super(cP);
        this.name = attributeName;
        // The body is kept as raw bytes, which leaves the stream just past this attribute.
        int attributeLength = in.readInt();
        bytes = readBytes(in, attributeLength);
    }

    /**
     * Reads exactly the given number of bytes, growing the buffer only as data arrives.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        // readInt is signed, so a u4 length above 2^31-1 arrives negative and is rejected here.
        if (length < 0) {
            throw new IOException("Invalid attribute length: " + length);
        }
        // Buffering at most 8192 bytes at a time means a huge declared length allocates memory
        // only as bytes actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked for, so the loop runs until remaining reaches
            // 0. A length of 0 yields an empty array.
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Gets the attribute's name.
     * @return The attribute's name.
     */
    public String getName() { return this.name; }


}
