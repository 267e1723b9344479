/*
 * Two identity-compared constants name byte orders; the private constructor allows no others.
 */
package bralaria.utils;

public final class ByteOrder {
	private ByteOrder() {
	}

	public final static ByteOrder LITTLE = new ByteOrder();
	public final static ByteOrder BIG = new ByteOrder();
}
