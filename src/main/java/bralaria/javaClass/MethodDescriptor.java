package bralaria.javaClass;

import java.util.ArrayList;

/**
 * Creates and Stores information from a given Methoddescriptor (e.g. (ILjava/lang/String;)Ljava/lang/Long;)
 */
public class MethodDescriptor extends Descriptor {
	/**
	 * Amount of Arguments
	 */
	int argCount;
	/**
	 * Amount of stack and local variable slots, the arguments take on the java stack
	 */
	int argFieldCount;
	/**
	 * List of argumenttypes, every item is represented by the first character of it's actual name
	 */
	ArrayList<Character> argTypes = new ArrayList<>();
	/**
	 * Type of the method's return value, the first character of the actual name
	 */
	char returnType;
	/**
	 * Amount of stack and local variable slots, the return value would take on the java stack
	 */
	int returnFieldCount;
	
	/**
	 * Parses the whole descriptor up front. For example, (JD[I)V gives argCount 3, argFieldCount
	 * 2+2+1 = 5, argTypes J, D, [, returnType V and returnFieldCount 0. Malformed input ends in a
	 * RuntimeException or an ArrayIndexOutOfBoundsException.
	 */
	public MethodDescriptor(String descr) {
		super(descr);
		char[] descrChars = descr.toCharArray();
		int i = 0;
		if (descrChars[0] != '('){
			throw new RuntimeException("Methodendescriptor muss mit ( beginnen");
		}
		// Each pass moves i past one whole field type, so an object or array argument counts once.
		// For () the loop never runs and both counts stay 0.
		for (i=1; descrChars[i]!=')' ;i=skipFieldType(descrChars, i)){
			argCount++;
			argFieldCount += getFieldSize(descrChars[i]);
			argTypes.add(descrChars[i]);
		}
		// Steps over ')' so that i points at the return type.
		i++;
		returnType = descrChars[i];
		returnFieldCount = getFieldSize(descrChars[i]);
	}

	/**
	 * Returns the pace a value of the given type (e.g. J or V) allocates on the java-stack
	 * @param typeChar First character of the given type
	 * @return The number of java-stack slots a value of the given type would take up
	 */
	private int getFieldSize(char typeChar) {
		// Every type other than V, J and D takes one slot, including references and arrays.
		int size = 1;
		if (typeChar == 'V'){
			size = 0;
		} else if (typeChar == 'D' || typeChar == 'J'){
			size = 2;
		}
		return size;
	}

	/** 
	 * Returns the number of method arguments
	 * @return Number of arguments
	 */
	public int getArgsCount() {
		return argCount;
	}

	/**
	 * Returns overall number of slots, which will be used by the arguments on the stack
	 * @return number of slots, taken by the arguments on the stack
	 */
	public int getArgsFieldCount() {
		return argFieldCount;
	}

	/**Skips the field type starting at the given position.
	 * @param descrChars Characters of the descriptor
	 * @param i Position where the field type starts
	 * @return The position of the next character after the field type
	 */
	private static int skipFieldType(char[] descrChars, int i) {
		switch (descrChars[i]) {
		case 'J': case 'D':
			return i+1;
		case 'B': case 'C': case 'F': case 'I': case 'S': case 'Z':
			return i+1;
		case 'L':
			return skipObjectType(descrChars, i);
		case '[':
			return skipArrayType(descrChars,i);
		default:
			throw new RuntimeException("Feldtyp "+descrChars[i]+" unbekannt");
		}
	}

	private static int skipArrayType(char[] descrChars, int i) {
		while(descrChars[i]=='['){
			i++;
		}
		return skipFieldType(descrChars,i);
	}

	/**
	 * An object name may hold any character except ';'. The result points just past the ';'.
	 */
	private static int skipObjectType(char[] descrChars, int i) {
		i++;
		while (descrChars[i] != ';'){
			i++;
		}
		i++;
		return i;
	}

	/**
	 * Returns the first byte of a field
	 * describing the argument of the given index
	 * @param i Index of the argument
	 * @return First byte of the arguments type. (e.g. 'L' for objects.)
	 */
	public char getArgType(int i) {
		return argTypes.get(i);
	}

	/**
	 * Returns the pace on the java stack needed for a value of the given argument.
	 * @param i Index of the argument to get informations about
	 * @return Overall numbers of stack slots, which will be needed by the given argument
	 */
	public int getArgFieldCount(int i) {
		return fieldCount(argTypes.get(i));
	}
	
	/**
	 * Returns the first byte of a field
	 * describing the return value of the method
	 * @return First byte of the returns values type. (e.g. 'L' for objects.)
	 */
	public char getReturnType(){
		return returnType;
	}

	/**Returns the number of slots on the java stack, the return value will occupy
	 * @return Overall number of slots taken by the return value on the stack
	 */
	public int getReturnFieldCount() {
		return fieldCount(returnType);
	}
}
