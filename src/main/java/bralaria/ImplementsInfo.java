package bralaria;

/**
 * Holds all properties of one entry in the "implements" table
 */
public class ImplementsInfo {
    private int index;
    private TypeInfo typeInfo;
    /**
     * The array of interfaces need a pointer list to the next entry,
     * because the struct INTERFACE_ENTRY has only one pointer to next
     * struct. But in java more than one interface can implemented.
     */
    boolean hasNext;

    /**
     * hasNext is stored as given; false ends the chain of interface entries described above.
     */
    public ImplementsInfo (int index,TypeInfo typeInfo,boolean hasNext) {
        this.index = index;
        this.typeInfo = typeInfo;
        this.hasNext = hasNext;
    }

    public int getIndex () {
        return index;
    }

    public TypeInfo getTypeInfo () {
        return typeInfo;
    }

    public boolean hasNext () {
        return hasNext;
    }
}
