/*
 * Holds each module file section's bytes: the header plus one array per pool.
 */
package bralaria;

public class ModuleSections {
	public byte[] fileHeader;
	public byte[] classPool;
	public byte[] interfacePool;
	public byte[] implementsPool;
	public byte[] methodPool;
	public byte[] codePool;
	public byte[] importPool;
	public byte[] stringPool;
}
