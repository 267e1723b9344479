package bralaria;

/**
 * Constants shared by the linker and its configuration.
 */
public interface Constants
{
	/** The kind of module to link: an executable with a main class or a library. */
	enum LinkMode
	{
		EXE, LIB
	}
	
	/** The wrapper classes of the primitive types in internal form. */
	String[] NATIVE_TYPE_WRAPPER_CLASS_NAMES = {
		"java/lang/Boolean",
		"java/lang/Byte",
		"java/lang/Character",
		"java/lang/Short",
		"java/lang/Integer",
		"java/lang/Long",
		"java/lang/Float",
		"java/lang/Double"
	};
}
