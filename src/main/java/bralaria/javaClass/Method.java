/*
 * A method record read like Field, as flags, name and descriptor indices, and attributes. The name
 * and descriptor are resolved through the constant pool when asked for.
 */
package bralaria.javaClass;

import bralaria.javaClass.attribute.CodeAttribute;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;

public class Method {
	private int accessFlags;
	private int nameIndex;
	private int descriptorIndex;
	private Attributes attributes;
	private ConstantPool constantPool;

	public Method(DataInputStream in, ConstantPool cp) throws Exception {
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

	/**
	 * True only if every bit of af is set; for example, ACC_PUBLIC|ACC_STATIC requires both flags.
	 */
	public boolean hasAccessFlag(int af) {
		return (accessFlags & af) == af;
	}
	
	public boolean isStatic() {
		return hasAccessFlag(AccessFlags.ACC_STATIC);
	}

	
	public String getName() {
		return ((ConstantUTF8)constantPool.getAt(nameIndex)).getStrVal();
	}

	public String getDescriptor() {
		return ((ConstantUTF8)constantPool.getAt(descriptorIndex)).getStrVal();
	}

	public String toString() {
		return getSignature();
	}
	
	/**
	 * Returns the first CodeAttribute, or null when the method has none, as with abstract and
	 * native methods.
	 */
	public CodeAttribute getCode() {
		return getAttributes().getFirst(CodeAttribute.class);
	}

	/**
	 * The name directly followed by the descriptor, e.g. "main([Ljava/lang/String;)V". toString
	 * returns the same string, and the module size report prints it.
	 */
	public String getSignature() {
		return getName()+getDescriptor();
	}
}
