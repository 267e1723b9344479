package bralaria;

/**
 * Instances of this class represent a reference to a class or an interface, defined in
 * this module or in an imported one.
 */
public class TypeInfo
{
	/** The name of the type or <code>null</code> for no type. */
	private String name;
	
	/** 1 for a class, 2 for an interface. */
	private int typeId;
	
	/** The index of the defining module in the imports or -1 for this module. */
	private int importIndex;
	
	/** The index of the type in the class or interface pool of its module. */
	private int index;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param name the name of the type
	 * @param typeId 1 for a class, 2 for an interface
	 * @param importIndex the index of the defining module in the imports or -1
	 * @param index the index of the type in its module
	 */
	public TypeInfo(String name, int typeId, int importIndex, int index)
	{
		// name is null for a catch-all handler or a primitive array element, where CodeTranslator
		// uses type ids 1 and 0.
		this.name = name;
		this.typeId = typeId;
		this.importIndex = importIndex;
		// When typeId is 0, index holds a native type id.
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getTypeId()
	{
		return typeId;
	}
	
	public int getImportIndex()
	{
		return importIndex;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	/**
	 * Gets the import index as written into the module.
	 * 
	 * @return the import index as written into the module
	 * @see Linker#getImportIndexForModule(int)
	 */
	public int getImportIndexForModule()
	{
		return Linker.getImportIndexForModule(importIndex);
	}
}
