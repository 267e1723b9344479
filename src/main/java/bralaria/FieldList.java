package bralaria;

import bralaria.javaClass.FieldDescriptor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The <code>FieldList</code> class implements a list of fields.
 * It allows iterating over the fields and it allows searching for a field.
 */

public class FieldList implements Iterable<FieldList.FieldEntry>{
    private ArrayList<FieldEntry> list = new ArrayList ();
    /**
     * holds the length of field list.
     */
    private int fieldCount;

    /**
     * Added to every entry index, so a subclass's fields can follow its super class fields.
     */
    private int offset;

    /**
     * Returns the number of fields in list.
     */
    public int size () {
        return list.size ();
    }

    /**
     * Sets the extra offset if this class is derived from another class
     */

    public void setOffset (int o) {
        // Entries already added move by the difference: entries at 0 and 2 with offset 0 become 3
        // and 5 after setOffset(3).
        int delta = o - offset;
        offset = o;
        if ( delta != 0) {
            int size = list.size ();
            for ( int i = 0; i < size; i++ ) {
                FieldEntry entry = list.get ( i );
                entry.setIndex ( entry.getIndex () + delta );
            }
        }
    }

    /**
     * Returns the count of field slots. This need not equal size
     */
    public int getFieldCount () {
        return fieldCount;
    }

    /**
     * Returns -1 when nothing matches. A null className matches any class, and the search runs
     * from the end, so the last added matching entry wins.
     */
    public int getIndex (String className,String fieldName,FieldDescriptor fd) {
        int result = -1;
        // fields of the actual class are searched first (=last in list)
        // if there are no field entries in actual class, then super class fields are searched ...
        int size = list.size ();
        for ( int i = size - 1; i >= 0; i-- ) {
            FieldEntry fe = list.get ( i );
            if ( fe.getName ().equals ( fieldName ) && fe.getDescriptor ().equals ( fd ) ) {
                if ( className == null || className.equals ( fe.className ) ) {
                    result = fe.getIndex ();
                    break;
                }
            }
        }
        return result;
    }

    public void add (FieldEntry entry) {
        // Index is the slots used so far plus the offset; if an entry takes two slots, the next
        // entry's index is two higher.
        entry.setIndex ( fieldCount + offset);
        list.add ( entry );
        fieldCount += entry.getDescriptor().getFieldCount ();
    }

    /**
     * @see java.util.ArrayList#iterator()
     */

    public Iterator<FieldEntry> iterator () {
        return list.iterator ();
    }


    /**
     * FieldEntry stores informations about the field
     */

    public static class FieldEntry implements Comparable<FieldEntry> {
        // --- name of field
        private String fieldName;
        private String className;
        // --- the field descriptor
        private FieldDescriptor descriptor;
        // --- index of field or -1 if not initialized
        private int index = -1;

        public FieldEntry (String className,String fieldName,String descriptorString) {
            if (className==null) {
                throw new IllegalArgumentException ("ClassName can't be null");
            }
            if (fieldName==null) {
                throw new IllegalArgumentException ("Name of field can't be null");
            }
            if (descriptorString==null) {
                throw new IllegalArgumentException ("Descriptor can't be null");
            }
            descriptor = new FieldDescriptor (descriptorString);
            this.fieldName = fieldName;
            this.className = className;
        }

        public String getName () {
            return fieldName;
        }

        public void setIndex (int index) {
            this.index = index;
        }

        public int getIndex () {
            return index;
        }

        public String getClassName () {
            return className;
        }

        public FieldDescriptor getDescriptor() {
            return descriptor;
        }

        /**
         * @see java.lang.Comparable#compareTo
         */
        public int compareTo (FieldEntry fieldEntry) {
            // Orders by index only; two entries with the same index compare as equal whatever
            // their names.
            if (index == fieldEntry.index) {
                return 0;
            }
            if (index < fieldEntry.index) {
                return -1;
            }
            return 1;
        }

        /**
         * @see java.lang.Object#toString
         */
        public String toString () {
            return className+'#'+fieldName+'#'+descriptor;
        }
    }
}
