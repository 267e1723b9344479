package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Describes the local variable table attribute of a java class file.
 */
public class LocalVariableTableAttribute extends Attribute {

    /**
     * Representation of the attribute's local variable table.
     */
    private LocalVariableTableEntry[] localVariableTable;

    /**
     * LocalVariableTableAttribute constructor. Invokes the super
     * constructor of {@link Attribute}, skips the attribute length
     * and then reads "local_variable_table_length" from the DataInputStream and then
     * creates an array of {@link LocalVariableTableEntry}
     * of respective length. For each entry a new
     * {@link LocalVariableTableEntry} is instantiated.
    */
    public LocalVariableTableAttribute(DataInputStream in, ConstantPool cP) throws IOException {
        super(cP);
        // Skips attribute_length. The u2 count that follows sets the table size.
        in.readInt();
        int localVariableTableLength = in.readUnsignedShort();
        localVariableTable = new LocalVariableTableEntry[localVariableTableLength];
        for(int i = 0; i < localVariableTableLength; i++) {
            // Each entry keeps the pool so that names and descriptors can be resolved later, on
            // demand.
            localVariableTable[i] = new LocalVariableTableEntry(in, cP);
        }
    }

    /**
     * Gets the number of {@link LocalVariableTableEntry} objects in the local variable table.
     * @return The number of {@link LocalVariableTableEntry} objects in the local variable table.
     */
    public int length() {
        return localVariableTable.length;
    }

    /**
     * Gets a specific {@link LocalVariableTableEntry} object in the local variable table.
     * @param index The specified index position in the local variable table.
     * @return The {@link LocalVariableTableEntry} object in the local variable table specified by the index.
     */
    public LocalVariableTableEntry getAt(int index) {
        return localVariableTable[index];
    }

    /**
     * One local_variable_table entry, made of five u2 values, 10 bytes in all.
     */
    public static class LocalVariableTableEntry {

        /**
         * {@link ConstantPool} of the class.
         */
        private ConstantPool cp;

        /**
         * The entry's startPc field. The index in the attribute's code array at which the local variable is in scope.
         */
        private int startPc;

        /**
         * The entry's length field. The number of bytes of the class file's code array at which the local variable is in scope starting from startPc.
         */
        private int length;

        /**
         * The entry's nameIndex field. The index to a {@link ConstantUTF8} object representing a valid java identifier that is the name of the local variable.
         */
        private int nameIndex;

        /**
         * The entry's descriptorIndex field. The index to a {@link ConstantUTF8} object representing a valid field descriptor that is the type of the local variable.
         */
        private int descriptorIndex;

        /**
         * The entry's index field. The variable must be at index in the local variable table at the current frame.
         */
        private int index;

        /**
         * LocalVariableTableEntry constructor, interpreting the data corresponding to a local variable table entry
         * from a given class file using a given DataInputStream.
         * @param in {@link DataInputStream} linked to the class file.
         * @param cp {@link ConstantPool} of the class.
        */
        public LocalVariableTableEntry(DataInputStream in, ConstantPool cp) throws IOException {
            this.cp = cp;
            // The read order start_pc, length, name_index, descriptor_index, index follows the
            // file layout. Swapping any two reads shifts every later field.
            startPc = in.readUnsignedShort();
            // The variable is in scope for code offsets startPc through startPc+length-1. For
            // example, startPc 4 with length 10 covers offsets 4 to 13.
            length = in.readUnsignedShort();
            nameIndex = in.readUnsignedShort();
            descriptorIndex = in.readUnsignedShort();
            // A long or double variable also occupies slot index+1.
            index = in.readUnsignedShort();
        }

        /**
         * Gets startPc field.
         * @return startPc field.
         */
        public int getStartPc() {
            return startPc;
        }

        /**
         * Gets length field.
         * @return length field.
         */
        public int getLength() {
            return length;
        }

        /**
         * Gets nameIndex field.
         * @return nameIndex field.
         */
        public int getNameIndex() {
            return nameIndex;
        }

        /**
         * Gets name field.
         * @return name field.
         */
        public String getName() {
            // Resolved on every call, not cached. Throws ClassCastException if nameIndex does not
            // point at a ConstantUTF8.
            return ((ConstantUTF8) cp.getAt(nameIndex)).getStrVal();
        }

        /**
         * Gets descriptorIndex field.
         * @return descriptorIndex field.
         */
        public int getDescriptorIndex() {
            return descriptorIndex;
        }

        /**
         * Gets descriptor field.
         * @return descriptor field.
         */
        public String getDescriptor() {
            // Resolved the same way as getName, using the descriptor index.
            return ((ConstantUTF8) cp.getAt(descriptorIndex)).getStrVal();
        }

        /**
         * Gets index field.
         * @return index field.
         */
        public int getIndex() {
            return index;
        }
    }
}
