package bralaria;

/**
 * Holds all properties of catch statements of a method.
 * Every catch statement can catch one type of exception
 */
public class ExceptionInfo {
    private int startPc;
    private int endPc;
    private int handlerPc;

    /**
     * Package-private, unlike the pc fields.
     */
    TypeInfo typeInfo;

    /**
     * Values are stored as given; no order between startPc, endPc and handlerPc is checked.
     */
    public ExceptionInfo (int startPc,int endPc,int handlerPc,TypeInfo typeInfo) {
        this.startPc = startPc;
        this.endPc = endPc;
        this.handlerPc = handlerPc;
        this.typeInfo = typeInfo;
    }

    /**
     * @return the start pc of the try block
     */
    public int getStartPc () {
        return startPc;
    }
    /**
     * @return the end pc of the try block
     */
    public int getEndPc () {
        return endPc;
    }
    /**
     * @return the start pc of the handler block
     */
    public int getHandlerPc () {
        return handlerPc;
    }

    public TypeInfo getTypeInfo () {
        return typeInfo;
    }
}
