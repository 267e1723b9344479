package bralaria;

import bralaria.javaClass.ClassFile;
import bralaria.javaClass.FieldDescriptor;

/**
 * Instances of this class represent a class defined in the module. Each class has an index in
 * the class table, a range of methods in the method table and a range of implemented
 * interfaces in the implements table.
 */
public class ClassInfo
{
	private ClassFile classFile;
	/**
	 * Stays -1 until the linker calls setIndex.
	 */
	private int index = -1;
	
	/** The index of the first method of the class in the method table. */
	private int methodsStartIndex;
	
	/** The number of methods of the class. */
	private int methodCount;
	
	/** The pointer to the start of the implemented interfaces. */
	private int implementsStartIndex = -1;
	
	/** The number of implemented interfaces. */
	private int interfaceCount;
	
	/** The instance fields of the class, including the inherited ones. */
	private FieldList instanceFields;
	
	/** The type of the superclass. */
	private TypeInfo superTypeInfo;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param classFile the class file of the class
	 */
	public ClassInfo(ClassFile classFile)
	{
		this.classFile = classFile;
	}
	
	public ClassFile getClassFile()
	{
		return classFile;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	/**
	 * Sets the range of the methods of the class in the method table.
	 * 
	 * @param methodsStartIndex the index of the first method
	 * @param methodCount the number of methods
	 */
	public void setMethodsInfo(int methodsStartIndex, int methodCount)
	{
		this.methodsStartIndex = methodsStartIndex;
		this.methodCount = methodCount;
	}
	
	public int getMethodsStartIndex()
	{
		return methodsStartIndex;
	}
	
	public int getMethodCount()
	{
		return methodCount;
	}
	
	/**
	 * Sets the range of the implemented interfaces in the implements table.
	 * 
	 * @param implementsStartIndex the pointer to the start of the implemented interfaces
	 * @param interfaceCount the number of implemented interfaces
	 */
	public void setImplementsInfo(int implementsStartIndex, int interfaceCount)
	{
		// implementsStartIndex stays -1 until this is called.
		this.implementsStartIndex = implementsStartIndex;
		this.interfaceCount = interfaceCount;
	}
	
	public int getImplementsStartIndex()
	{
		return implementsStartIndex;
	}
	
	public int getInterfaceCount()
	{
		return interfaceCount;
	}
	
	public FieldList getInstanceFields()
	{
		return instanceFields;
	}
	
	public void setInstanceFields(FieldList instanceFields)
	{
		this.instanceFields = instanceFields;
	}
	
	public TypeInfo getSuperTypeInfo()
	{
		return superTypeInfo;
	}
	
	public void setSuperTypeInfo(TypeInfo superTypeInfo)
	{
		this.superTypeInfo = superTypeInfo;
	}
	
	/**
	 * Gets the index of an instance field of the class, inherited fields included.
	 * 
	 * @param name the name of the field
	 * @param descriptor the descriptor of the field
	 * @return the index of the field
	 */
	public int resolveInstanceField(String name, FieldDescriptor descriptor)
	{
		// instanceFields must be set before this call; -1 means no field of this name and
		// descriptor.
		int index = instanceFields.getIndex(null, name, descriptor);
		if(index == -1)
		{
			// An unresolved field ends the link, and the message names the field and the class.
			throw new RuntimeException("Couldn't resolve field '" + name + ":" + descriptor +
				"' in class " + classFile.getClassName());
		}
		return index;
	}
}
