package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.Attributes;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.ExceptionTableEntry;

import java.io.DataInputStream;

/**
 * Describes the code attribute of a method in a java class file.
 */
public class CodeAttribute extends Attribute {

    private int maxStack;
    private int maxLocals;
    private byte[] code;
    private ExceptionTableEntry[] exceptionTable;
    private Attributes attributes;

    /**
     * Interpreting the data corresponding to a Code_attribute structure from a given class file using a given DataInputStream.
     */
    public CodeAttribute(DataInputStream in, ConstantPool cP) throws Exception{
        super(cP);
        // attribute_length is read only to keep the stream aligned. The fields below must be
        // consumed strictly in class-file order.
        in.readInt(); // attribute length, not needed
        maxStack = in.readUnsignedShort();
        maxLocals = in.readUnsignedShort();
        int codeLength = in.readInt();
        // readInt is signed, so a u4 above 2^31-1 arrives negative. The class-file format requires
        // code_length to be below 65536.
        if(codeLength < 0 || codeLength > 65535) {
            throw new Exception("Invalid code length: " + codeLength);
        }
        code = new byte[codeLength];
        in.readFully(code);
        int exceptionTableLength = in.readUnsignedShort();
        exceptionTable = new ExceptionTableEntry[exceptionTableLength];
        for(int i = 0; i < exceptionTableLength; i++) {
            exceptionTable[i] = new ExceptionTableEntry(in);
        }
        // The nested attributes follow the exception table, so they must be read last.
        attributes = new Attributes(in, cP);
    }

    /**
     * Gets the maxStack field.
     * @return The maxStack field.
     */
    public int getMaxStack() {
        return maxStack;
    }

    /**
     * Gets the maxLocals field.
     * @return The maxLocals field.
     */
    public int getMaxLocals() {
        return maxLocals;
    }

    /**
     * Gets the code field.
     * @return The code field.
     */
    public byte[] getCode() {
        return code;
    }

    /**
     * Gets the exceptionTable field.
     * @return The exceptionTable field.
     */
    public ExceptionTableEntry[] getExceptionTable() {
        return exceptionTable;
    }

    /**
     * Gets the attributes field.
     * @return The attributes field.
     */
    public Attributes getAttributes() {
        return attributes;
    }
}
