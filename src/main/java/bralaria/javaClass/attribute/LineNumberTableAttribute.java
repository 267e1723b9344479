package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Describes the line number table attribute of a java class file.
 */
public class LineNumberTableAttribute extends Attribute {

    /**
     * Representation of the attribute's line number table.
     */
    private LineNumberTableEntry[] lineNumberTable;

    /**
     * LineNumberTableAttribute constructor. Invokes the super
     * constructor of {@link Attribute}, skips the attribute length
     * and then reads "line_number_table_length" from the DataInputStream and then
     * creates an array of {@link LineNumberTableEntry}
     * of respective length. For each entry a new
     * {@link LineNumberTableEntry} is instantiated.
    */
    public LineNumberTableAttribute(DataInputStream in, ConstantPool cP) throws IOException{
        super(cP);
        // Skips attribute_length. The table size comes from the u2 count that follows.
        in.readInt();
        int lineNumberTableLength = in.readUnsignedShort();
        lineNumberTable = new LineNumberTableEntry[lineNumberTableLength];
        for(int i = 0; i < lineNumberTableLength; i++) {
            // Entries keep file order and are not sorted by startPc.
            lineNumberTable[i] = new LineNumberTableEntry(in);
        }
    }

    /**
     * Gets the number of {@link LineNumberTableEntry} objects in the line number table.
     * @return The number of {@link LineNumberTableEntry} objects in the line number table.
     */
    public int length() {
        return lineNumberTable.length;
    }

    /**
     * Gets a specific {@link LineNumberTableEntry} object in the line number table.
     * @param index The specified index position in the line number table.
     * @return The {@link LineNumberTableEntry} object in the line number table specified by the index.
     */
    public LineNumberTableEntry getAt(int index) {
        return lineNumberTable[index];
    }

    /**
     * One line_number_table entry, made of two u2 values, 4 bytes in all.
     */
    public static class LineNumberTableEntry {

        /**
         * Index entry of instrumentation table of the attribute's code array
         * where the code for a new line in the original source file commences.
         */
        private int startPc;

        /**
         * The line number in the orginal java source file in which starting
         * at the given index the instructions correspond to the java source file
         */
        private int lineNumber;

        public LineNumberTableEntry(DataInputStream in) throws IOException {
            startPc = in.readUnsignedShort();
            lineNumber = in.readUnsignedShort();
        }

        /**
         * Gets startPc field.
         * @return startPc field.
         */
        public int getStartPc() {
            return startPc;
        }

        /**
         * Gets lineNumber field.
         * @return lineNumber field.
         */
        public int getLineNumber() {
            return lineNumber;
        }

    }
}
