/*
 * Base class for class-file attributes and the factory that reads one. read takes the two-byte
 * name index, looks the name up as a UTF8 constant in the given pool and hands the stream to the
 * matching subclass constructor, which reads the rest of the attribute. A name not in the list
 * becomes an UnknownAttribute, which is also given the name. The constant pool therefore has to be
 * fully read before any attribute.
 */
package bralaria.javaClass;

import bralaria.javaClass.attribute.CodeAttribute;
import bralaria.javaClass.attribute.ConstantValueAttribute;
import bralaria.javaClass.attribute.DeprecatedAttribute;
import bralaria.javaClass.attribute.ExceptionAttribute;
import bralaria.javaClass.attribute.InnerClassesAttribute;
import bralaria.javaClass.attribute.LineNumberTableAttribute;
import bralaria.javaClass.attribute.LocalVariableTableAttribute;
import bralaria.javaClass.attribute.SourceFileAttribute;
import bralaria.javaClass.attribute.SyntheticAttribute;
import bralaria.javaClass.attribute.UnknownAttribute;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;

public class Attribute {
	protected ConstantPool cp;

	public Attribute(ConstantPool cp) {
		this.cp = cp;
	}

	public static Attribute read(DataInputStream in, ConstantPool cp) throws Exception {
		// The stream must be positioned at the start of an attribute. The cast throws
		// ClassCastException if the index points at an entry that is not UTF8.
		String name = ((ConstantUTF8)cp.getAt(in.readUnsignedShort())).getStrVal();
		// Names are matched exactly and case-sensitively.
		if (name.equals("ConstantValue"))
			return new ConstantValueAttribute(in,cp);
		else if (name.equals("Code"))
			return new CodeAttribute(in,cp);
		else if (name.equals("Exceptions"))
			return new ExceptionAttribute(in,cp);
		else if (name.equals("InnerClasses"))
			return new InnerClassesAttribute(in,cp);
		else if (name.equals("Synthetic"))
			return new SyntheticAttribute(in,cp);
		else if (name.equals("SourceFile"))
			return new SourceFileAttribute(in,cp);
		else if (name.equals("LineNumberTable"))
			return new LineNumberTableAttribute(in,cp);
		else if (name.equals("LocalVariableTable"))
			return new LocalVariableTableAttribute(in,cp);
		else if (name.equals("Deprecated"))
			return new DeprecatedAttribute(in,cp);
		else
			return new UnknownAttribute(name,in,cp);
	}
}
