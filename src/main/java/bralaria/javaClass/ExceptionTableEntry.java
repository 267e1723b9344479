package bralaria.javaClass;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An entry of the exception table of a code attribute.
 */
public class ExceptionTableEntry {
	private int startPc;
	private int endPc;
	private int handlerPc;
	/** Index of the caught class in the constant pool or 0 for any exception. */
	private int catchType;

	/**
	 * Reads the four unsigned 16-bit fields in class file order. The range runs from startPc to
	 * endPc, endPc exclusive, and catchType 0 catches everything.
	 */
	public ExceptionTableEntry(DataInputStream in) throws IOException {
		startPc = in.readUnsignedShort();
		endPc = in.readUnsignedShort();
		handlerPc = in.readUnsignedShort();
		catchType = in.readUnsignedShort();
	}

	public int getStartPc() {
		return startPc;
	}

	public int getEndPc() {
		return endPc;
	}

	public int getHandlerPc() {
		return handlerPc;
	}

	public int getCatchType() {
		return catchType;
	}
}
