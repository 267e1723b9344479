/*
 * Reads a whole class file from a stream in the fixed class-file order: magic number, minor and
 * major version, constant pool, access flags, this and super class indices, interfaces, fields,
 * methods and attributes. Each part after the pool reads from the same DataInputStream and gets
 * the pool for resolving indices, so the constructor's reads must follow the file layout exactly.
 * Names are resolved on demand: a stored class index points at a ConstantClass entry, whose name
 * index points at a UTF8 entry.
 */
package bralaria.javaClass;

import bralaria.javaClass.constant.ConstantClass;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

public class ClassFile {
	public static final int MAGIC_NUMBER = 0xCAFEBABE;
	private int minorVersion;
	private int majorVersion;
	private ConstantPool constantPool;
	private int accessFlags;
	private int thisClass;
	private int superClass;
	private Interfaces interfaces;
	private Fields fields;
	private Methods methods;
	private Attributes attributes;
	
	public ClassFile(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		// A wrong magic number aborts before anything else is read; the message shows the value
		// read in base 16.
		int magic = din.readInt();
		if (magic != MAGIC_NUMBER) {
			throw new Exception("Invalid magic number. Number read: 0x"+Integer.toString(magic,16));
		}
		
		minorVersion = din.readUnsignedShort();
		majorVersion = din.readUnsignedShort();
		constantPool = new ConstantPool(din);
		accessFlags = din.readUnsignedShort();
		thisClass = din.readUnsignedShort();
		superClass = din.readUnsignedShort();
		interfaces = new Interfaces(din,constantPool);
		fields = new Fields(din,constantPool);
		methods = new Methods(din,constantPool);
		attributes = new Attributes(din,constantPool);
	}

	public String getSuperClassName() {
		// A super class index of 0 means no superclass, and in that case null is returned instead
		// of a pool lookup.
		if (superClass == 0)
			return null;
		ConstantClass cClass = (ConstantClass) constantPool.getAt(superClass);
		return ((ConstantUTF8) constantPool.getAt(cClass.getNameIndex())).getStrVal();
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public ConstantPool getConstantPool() {
		return constantPool;
	}

	public int getAccessFlags() {
		return accessFlags;
	}

	public int getThisClass() {
		return thisClass;
	}

	public int getSuperClass() {
		return superClass;
	}

	public Interfaces getInterfaces() {
		return interfaces;
	}

	public Fields getFields() {
		return fields;
	}

	public Methods getMethods() {
		return methods;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public boolean hasSuperClass() {
		if (getSuperClass() == 0)
			return false;
		return true;
	}

	public String getClassName() {
		ConstantClass thisClass = ((ConstantClass)constantPool.getAt(this.thisClass));
 		return ((ConstantUTF8)constantPool.getAt(thisClass.getNameIndex())).getStrVal();
	}

	public boolean isInterface() {
		return (accessFlags & AccessFlags.ACC_INTERFACE) != 0;
	}
	
	/**
	 * Walks every constant-pool entry and collects the names of ConstantClass entries into a set,
	 * so duplicates collapse and the result order is unspecified. The class itself and its
	 * superclass are included, because they are ConstantClass entries too. Array descriptors
	 * (names starting with '[') are kept only when arrayClasses is true.
	 */
	public String[] getReferencedClasses(boolean arrayClasses) {
		HashSet<String> classNames = new HashSet<String>();
		for (Iterator<ConstantPoolEntry> it = constantPool.getIterator(); it.hasNext();) {
			ConstantPoolEntry cpe = it.next();
			if (cpe instanceof ConstantClass) {
				int nameIndex = ((ConstantClass)cpe).getNameIndex();
				String name = ((ConstantUTF8)constantPool.getAt(nameIndex)).getStrVal();
				if (arrayClasses || !ArrayDescriptor.isArray(name))
					classNames.add(name);
			}
		}
		return classNames.toArray(new String[classNames.size()]);
	}

	public String toString() {
		return getClassName();
	}
}
