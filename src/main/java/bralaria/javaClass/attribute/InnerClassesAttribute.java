package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.InnerClassesTableEntry;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Describes the inner classes attribute of a java class file.
 */
public class InnerClassesAttribute extends Attribute {

    /**
     * Representation of the attribute's inner class table.
     */
    private InnerClassesTableEntry[] classes;

    /**
     * InnerClassesAttribute constructor. Invokes the super
     * constructor of {@link Attribute}, skips the attribute length
     * and then reads "number_of_inner_classes" from the DataInputStream and then
     * creates an array of {@link InnerClassesTableEntry}
     * of respective length. For each entry a new
     * {@link InnerClassesTableEntry} is instantiated.
    */
    public InnerClassesAttribute(DataInputStream in, ConstantPool cP) throws IOException{
        super(cP);
        // Skips attribute_length. The entry count below decides how much is read.
        in.readInt();
        int numInnerClasses = in.readUnsignedShort();
        this.classes = new InnerClassesTableEntry[numInnerClasses];
        for(int i = 0; i < numInnerClasses; i++) {
            // Each entry reads its own fields from the stream, so entries must be built in file
            // order.
            classes[i] = new InnerClassesTableEntry(in);
        }
    }
}
