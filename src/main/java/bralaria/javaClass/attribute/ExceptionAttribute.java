package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Describes the exception attribute of a java class file.
 */
public class ExceptionAttribute extends Attribute {

    /**
     * Representation of the attribute's index table.
     */
    private int[] indexTable;

    /** 
     * ExceptionAttribute constructor. Invokes the super
     * constructor of {@link Attribute}, skips the attribute length
     * and then reads "number_of_exceptions" from the DataInputStream and then
     * creates an array of integers "indexTable" of respective
     * length. For each entry in the index table an integer is
     * read from the DataInputStream.
    */
    public ExceptionAttribute(DataInputStream in, ConstantPool cP) throws IOException{
        super(cP);
        // Skips attribute_length. The amount read follows from number_of_exceptions instead.
        in.readInt();
        int numExceptions = in.readUnsignedShort();
        indexTable = new int[numExceptions];
        for(int i = 0; i < numExceptions; i++) {
            // Each entry is a u2 constant pool index. Zero exceptions leaves an empty array.
            indexTable[i] = in.readUnsignedShort();
        }
    }
}
