package bralaria.javaClass.attribute;

import bralaria.javaClass.Attribute;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;

/**
 * Manages the "source file"-attribute of a java class file.
 *
 */
public class SourceFileAttribute extends Attribute {

	/**
	 * Index of a {@link ConstantUTF8} that denotes the source file.
	 */
	private int sourcefileIndex;
	
	/**
	 * SourcefileAttribute constructor, interpreting the data corresponding to a SourcefileAttribute structure 
	 * from a given class file using a given Java class file stream.
	 * @param in Input stream linked to the class file.
	 * @param cp {@link ConstantPool} of the class.
	 * @throws Exception If the attribute_length in the class file is not 2
	 */
	public SourceFileAttribute(DataInputStream in, ConstantPool cp) throws Exception {
		super(cp);
		int length = in.readInt();
		// The body is a single u2 index, so any other length is rejected before the index is read.
		if(length != 2){
			throw new Exception("Length of SourceFileAttribute should be 2. It is: " + length);
		}
		sourcefileIndex=in.readUnsignedShort();	
	}
	
	/**
	 * Gets the sourcefileIndex.
	 * @return The sourcefileIndex.
	 */
	public int getSourceFileIndex(){
		return sourcefileIndex;
	}
	
	/**
	 * Gets the name of java source file for the class.
	 * @return The name of java source file for the class.
	 */
	public String getSourceFile(){
		// Resolved on each call through the inherited pool. The index must point at a ConstantUTF8
		// or the cast throws.
		return ((ConstantUTF8) (cp.getAt(sourcefileIndex))).getStrVal();
	}
}
