/*
 * Base class for constant-pool entries, plus the reader that switches on the one-byte tag and lets
 * the matching subclass read the body of the entry. Each entry keeps its tag and the pool it
 * belongs to, so a subclass can resolve its indices to other entries.
 */
package bralaria.javaClass;

import bralaria.javaClass.constant.ConstantClass;
import bralaria.javaClass.constant.ConstantDouble;
import bralaria.javaClass.constant.ConstantFieldRef;
import bralaria.javaClass.constant.ConstantFloat;
import bralaria.javaClass.constant.ConstantInteger;
import bralaria.javaClass.constant.ConstantInterfaceMethodRef;
import bralaria.javaClass.constant.ConstantLong;
import bralaria.javaClass.constant.ConstantMethodRef;
import bralaria.javaClass.constant.ConstantNameAndType;
import bralaria.javaClass.constant.ConstantString;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;

public class ConstantPoolEntry {
	public final static int CONSTANT_CLASS = 7;
	public final static int CONSTANT_FIELD_REF = 9;
	public final static int CONSTANT_METHOD_REF = 10;
	public final static int CONSTANT_INTERFACE_METHOD_REF = 11;
	public final static int CONSTANT_STRING = 8;
	public final static int CONSTANT_INTEGER = 3;
	public final static int CONSTANT_FLOAT = 4;
	public final static int CONSTANT_LONG = 5;
	public final static int CONSTANT_DOUBLE = 6;
	public final static int CONSTANT_NAME_AND_TYPE = 12;
	public final static int CONSTANT_UTF8 = 1;

	private int tag;
	private ConstantPool cp;

	public ConstantPoolEntry(int tag, ConstantPool cp) {
		this.cp = cp;
		this.tag = tag;
	}

	/**
	 * ConstantPool advances its slot index by this value, so an entry that takes two pool slots
	 * has to return 2 here.
	 */
	public int getUsedCellCount() {
		return 1;
	}

	/**
	 * Package-private, called while a ConstantPool is being built. The tag is read as a signed
	 * byte. Any value not listed throws an Exception and ends parsing, because the length of an
	 * unknown entry, and so the next entry's position, cannot be known.
	 */
	static ConstantPoolEntry read(DataInputStream in, ConstantPool cp) throws Exception {
		byte tag = in.readByte();
		switch (tag) {
			case CONSTANT_CLASS : return new ConstantClass(in,cp);
			case CONSTANT_FIELD_REF : return new ConstantFieldRef(in,cp);
			case CONSTANT_METHOD_REF : return new ConstantMethodRef(in,cp);
			case CONSTANT_INTERFACE_METHOD_REF : return new ConstantInterfaceMethodRef(in,cp);
			case CONSTANT_STRING : return new ConstantString(in,cp);
			case CONSTANT_INTEGER : return new ConstantInteger(in,cp);
			case CONSTANT_FLOAT : return new ConstantFloat(in,cp);
			case CONSTANT_LONG : return new ConstantLong(in,cp);
			case CONSTANT_DOUBLE : return new ConstantDouble(in,cp);
			case CONSTANT_NAME_AND_TYPE : return new ConstantNameAndType(in,cp);
			case CONSTANT_UTF8 : return new ConstantUTF8(in,cp);
			default : throw new Exception("Invalid constant pool entry: "+tag);
		}
	}

	public int getTag() {
		return tag;
	}

	public ConstantPool getConstantPool() {
		return cp;
	}
}
