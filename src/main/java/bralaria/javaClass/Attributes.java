/*
 * An ordered array of attributes. It is either made as a given number of empty slots, or read from
 * a stream as a two-byte count followed by that many attributes.
 */
package bralaria.javaClass;

import java.io.DataInputStream;

public class Attributes {
	private Attribute[] attributes;

	public Attributes(int nAttributes) {
		attributes = new Attribute[nAttributes];	
	}
	
	public Attributes(DataInputStream in, ConstantPool cp) throws Exception {
		int nAttributes = in.readUnsignedShort();
		attributes = new Attribute[nAttributes];
		for (int i=0; i<nAttributes; i++)
			attributes[i] = Attribute.read(in,cp);
	}
	
	public int size() {
		return attributes.length;
	}
	
	public Attribute getAt(int i) {
		return attributes[i];
	}
	
	/**
	 * Returns the first attribute that is an instance of tClass, subclasses included, or null if
	 * there is none. Empty slots from the int constructor never match, because isInstance(null) is
	 * false.
	 */
	public <T extends Attribute> T getFirst(Class<T> tClass) {
		for (int i = 0; i<attributes.length; i++)
			if (tClass.isInstance(attributes[i]))
				return tClass.cast(attributes[i]);
		return null;
	}
}
