/*
 * Bit masks for access-flag words, tested with bitwise AND. ACC_SYNCHRONIZED and ACC_SUPER share
 * 0x0020, so a set bit means one or the other depending on whether the word belongs to a method or
 * a class.
 */
package bralaria.javaClass;

public interface AccessFlags {
	String gg = new String("hallo");
	
	int ACC_PUBLIC = 0x0001;
	int ACC_PRIVATE = 0x0002;
	int ACC_PROTECTED = 0x0004;
	int ACC_STATIC = 0x0008;
	int ACC_FINAL = 0x0010;
	int ACC_VOLATILE = 0x0040;
	int ACC_TRANSIENT = 0x0080;
	
	int ACC_INTERFACE = 0x0200;
	int ACC_SYNCHRONIZED = 0x0020;
	
	int ACC_NATIVE = 0x0100;
	int ACC_ABSTRACT = 0x0400;
	int ACC_STRICT = 0x0800;
	int ACC_SUPER = 0x0020;
}
