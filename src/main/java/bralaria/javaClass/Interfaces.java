/*
 * Reads the interface count and then that many two-byte constant-pool indices. Names are resolved
 * only when get is called, going from the ConstantClass entry to its UTF8 name.
 */
package bralaria.javaClass;

import bralaria.javaClass.constant.ConstantClass;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;
import java.io.IOException;

public class Interfaces {
	private int[] interfaces;
	private ConstantPool constantPool;

	public Interfaces(DataInputStream in, ConstantPool constantPool) throws IOException {
		this.constantPool = constantPool;
		int nInterfaces = in.readUnsignedShort();
		interfaces = new int[nInterfaces];
		for (int i=0; i<nInterfaces; i++)
			interfaces[i] = in.readUnsignedShort();		
	}
	
	public int size() {
		return interfaces.length;
	}
	
	/**
	 * index is the 0-based position in the interface list, not a pool index.
	 */
	public String get(int index) {
		ConstantClass cClass = (ConstantClass) constantPool.getAt(interfaces[index]);
		return ((ConstantUTF8) constantPool.getAt(cClass.getNameIndex())).getStrVal();
	}
}
