package bralaria.javaClass;

/**
 * Base of field and method descriptors. Two descriptors are equal if their strings are.
 */
public class Descriptor {
	protected String descriptor;

	public Descriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * Returns the number of stack slots a value of the given type takes.
	 * @param typeChar First character of the type
	 * @return 2 for long and double, 0 for void, else 1
	 */
	public static int fieldCount(char typeChar) {
		if (typeChar == 'J' || typeChar == 'D')
			return 2;
		if (typeChar == 'V')
			return 0;
		return 1;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the strings are compared, so a field and a method descriptor with the same text are
		// equal.
		return obj instanceof Descriptor && descriptor.equals(((Descriptor)obj).descriptor);
	}

	@Override
	public int hashCode() {
		return descriptor.hashCode();
	}

	@Override
	public String toString() {
		return descriptor;
	}
}
