/*
 * A field record read from the stream as access flags, name index, descriptor index and
 * attributes. The name and descriptor are resolved through the constant pool on each call.
 */
package bralaria.javaClass;

import bralaria.javaClass.attribute.ConstantValueAttribute;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;

public class Field {
	private int accessFlags;
	private int nameIndex;
	private int descriptorIndex;
	private Attributes attributes;
	private ConstantPool constantPool;

	public Field(DataInputStream in, ConstantPool cp) throws Exception {
		this.constantPool = cp;
		accessFlags = in.readUnsignedShort();
		nameIndex = in.readUnsignedShort();
		descriptorIndex = in.readUnsignedShort();
		attributes = new Attributes(in,cp);
	}

	public int getAccessFlags() {
		return accessFlags;
	}

	public int getNameIndex() {
		return nameIndex;
	}

	public int getDescriptorIndex() {
		return descriptorIndex;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public String getName() {
		return ((ConstantUTF8)constantPool.getAt(nameIndex)).getStrVal();
	}

	public String getDescriptor() {
		return ((ConstantUTF8)constantPool.getAt(descriptorIndex)).getStrVal();
	}

	/**
	 * True when any attribute of the field was read as a ConstantValueAttribute, that is, one
	 * named "ConstantValue".
	 */
	public boolean isConstantValue() {
		return attributes.getFirst(ConstantValueAttribute.class) != null;
	}

	/**
	 * True if any bit of af is set. For example, ACC_PUBLIC|ACC_STATIC matches a public field that
	 * is not static. Method.hasAccessFlag, by contrast, requires every bit.
	 */
	public boolean hasAccessFlag(int af) {
		return (accessFlags & af) != 0;
	}
}
