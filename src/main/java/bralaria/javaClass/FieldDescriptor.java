/*
 * Wraps a field type descriptor and reads the descriptor string it inherits from Descriptor.
 */
package bralaria.javaClass;

public class FieldDescriptor extends Descriptor {

	public FieldDescriptor(String descriptor) {
		super(descriptor);
	}

	/**
	 * Gives 8 for double "D" and long "J" and 4 for every other descriptor, references included.
	 */
	public int getSize() {
		if (descriptor.equals("D") || descriptor.equals("J"))
			return 8;
		return 4;
	}
	
	/**
	 * A descriptor counts as a reference when it starts with 'L' or '[' and is longer than one
	 * character, e.g. "[I" or "Ljava/lang/Object;".
	 */
	public boolean isReferenceField() {
		return descriptor.length() > 1 && (descriptor.startsWith("L") || descriptor.startsWith("["));
	}

	
	public boolean isPrimitiveField() {
		return !isReferenceField();
	}

	public int getFieldCount() {
		return Descriptor.fieldCount(descriptor.charAt(0));
	}
}
