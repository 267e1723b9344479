/*
 * Parses a JVM array type descriptor into its dimension count, its element type character and, for
 * reference elements, the class name between 'L' and ';'. Equality and hashing use only the full
 * descriptor string.
 */
package bralaria.javaClass;

public class ArrayDescriptor {
	private int dimension;
	private char type;
	private String referenceName;
	private String descriptor;
	
	public ArrayDescriptor(String descriptor) {
		if (!descriptor.startsWith("["))
			throw new IllegalArgumentException(descriptor+" ist kein Array Descritor");
		this.descriptor = descriptor;
		char[] chars = descriptor.toCharArray();
		int i;
		// Counts the leading '[' characters. For example, "[[Ljava/lang/String;" gives dimension
		// 2, type 'L' and referenceName "java/lang/String".
		for (i=0; chars[i] == '['; i++);
		this.dimension = i;
		this.type = chars[i];
		if (chars[i] == 'L') {
			StringBuffer buffer = new StringBuffer();
			i++;
			for (;chars[i] != ';'; i++)
				buffer.append(chars[i]);
			referenceName = buffer.toString();
		}	
		// After parsing, i must sit on the last character (the primitive code or the ';').
		// Anything after it, as in "[II", raises a RuntimeException.
		if (i != chars.length-1)
			throw new RuntimeException("Arraydescritor "+descriptor+" fehlerhaft");
	}
	
	public int getDimension() {
		return dimension;
	}

	public char getType() {
		return type;
	}

	public String getReferenceName() {
		return referenceName;
	}

	/**
	 * Any element code other than 'L' counts as primitive, e.g. 'I' for "[I".
	 */
	public boolean isNativeArray() {
		return type != 'L';
	}
	
	public boolean isReferenceArray() {
		return type == 'L';
	}
	
	public String getDescriptor() {
		return descriptor;
	}

	public static boolean isArray(String refName) {
		return refName.startsWith("[");
	}

	@Override
	public int hashCode() {
		return descriptor.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArrayDescriptor && descriptor.equals(((ArrayDescriptor)obj).descriptor);
	}
}
