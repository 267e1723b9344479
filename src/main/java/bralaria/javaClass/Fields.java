/*
 * An array of fields, read as a two-byte count followed by that many Field records. The int
 * constructor instead makes that many null slots.
 */
package bralaria.javaClass;

import java.io.DataInputStream;

public class Fields {
	private Field[] fields;

	public Fields(int nFields) {
		fields = new Field[nFields];	
	}
	
	public Fields(DataInputStream in, ConstantPool cp) throws Exception {
		int nFields = in.readUnsignedShort();
		fields = new Field[nFields];
		for (int i=0; i<nFields; i++)
			fields[i] = new Field(in,cp);
	}
	
	public int getLength() {
		return fields.length;
	}
	
	public Field get(int i) {
		return fields[i];
	}
}
