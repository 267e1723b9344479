package bralaria;

/**
 * Holds all global properties of the module
 */
public class HeaderInfo {
    /**
     * Each pool offset pairs with the count of the same pool; codePoolLength takes the place of a
     * count for the code pool.
     */
    public int importPoolOffset;
    public int stringPoolOffset;
    public int classPoolOffset;
    public int interfacePoolOffset;
    public int implementsPoolOffset;
    public int methodPoolOffset;
    public int codePoolOffset;
    public int importCount;
    public int stringCount;
    public int classCount;
    public int interfaceCount;
    public int implementsCount;
    public int methodCount;
    public int codePoolLength;
    /**
     * position of main method in method table
     */
    public int mainMethodIndex;
    /**
     * count of java 32 bit primitive static fields.
     * This value counts long fields like 2 fields!
     */
    public int staticPrimitiveFieldCount;
    /**
     * count of java reference fields. This value counts reference fields like 1 field
     */
    public int staticReferenceFieldCount;
}
