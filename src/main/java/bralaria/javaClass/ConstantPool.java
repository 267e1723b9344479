/*
 * Holds the constant pool in two forms: entryTable, indexed by the 1-based pool index the class
 * file uses, and entries, in read order for iteration.
 */
package bralaria.javaClass;

import java.io.DataInputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class ConstantPool {
	private ConstantPoolEntry[] entryTable;
	private LinkedList<ConstantPoolEntry> entries = new LinkedList<ConstantPoolEntry>();

	public ConstantPool() {
		
	}
	
	public ConstantPool(DataInputStream in) throws Exception {
		this();
		int constantPoolCount = in.readUnsignedShort();
		entryTable = new ConstantPoolEntry[constantPoolCount];

		// Index 0 is never filled. An entry that uses several cells is stored in each of them: for
		// example, a two-cell entry read at index 5 fills slots 5 and 6, and the next entry is
		// read at 7.
		for (int index=1; index < constantPoolCount;) {		
			ConstantPoolEntry cpe = ConstantPoolEntry.read(in,this);
			entries.add(cpe);			
			int usedCells = cpe.getUsedCellCount();
			for (int cell = 0; cell < usedCells; cell++) {
				entryTable[index+cell] = cpe;
			}
			index += cpe.getUsedCellCount();
		}

	}

	/**
	 * Counts entries, not slots, so the result can be smaller than constantPoolCount - 1.
	 */
	public int getConstantCount() {
		return entries.size();
	}

	public ConstantPoolEntry getAt(int index) {
		return entryTable[index];
	}
	
	public Iterator<ConstantPoolEntry> getIterator() {
		return entries.iterator();		
	}
}
