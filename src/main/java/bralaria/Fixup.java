package bralaria;

/**
 * Fixup helps the ConstantPoolBuilder to track the pool and code references in code
 */
public class Fixup {
    /**
     * pos is the position in POOL_ENTRY_REF array, not in code stream
     */
    public int pos;
    /**
     * relToPos is the position relative to position in POOL_ENTRY_REF array, not in code stream
     */
    public int relToPos;
    /**
     * length of operand
     */
    public int length;

    /**
     * Argument order is length, relToPos, pos, the reverse of the field order; callers must pass
     * them in that order.
     */
    public Fixup (int length,int relToPos,int pos) {
        this.length = length;
        this.relToPos = relToPos;
        this.pos = pos;
    }
}
