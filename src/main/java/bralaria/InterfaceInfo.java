package bralaria;

import bralaria.javaClass.ClassFile;

/**
 * Instances of this class represent an interface defined in the application. Each interface has
 * an index and implements a set of interfaces.
 */
public class InterfaceInfo {
    private ClassFile classFile;
    private int index;

    /** The pointer to the start of the super interface indices. */
    private int implementsStartIndex;
    
    /** The number of super interfaces. */
    private int superInterfaceCount;
    
    /**
     * Creates a new instance.
     * 
     * @param classFile the class file of the current interface
     * @param index the index of the interface
     */
    public InterfaceInfo(ClassFile classFile, int index) {
        // The class file and the index come from the caller. The super interface fields start as
        // -1 and 0 until setImplementsInfo is called.
        this.classFile = classFile;
        this.index = index;
        // Here -1 means the start of the super interface indices has not been assigned yet.
        // Callers should check for it before using the value as a position.
        this.implementsStartIndex = -1;
        this.superInterfaceCount = 0;
    }
    
    /**
     * Gets the index of the interface.
     * 
     * @return the index of the interface
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * Sets the index of the interface.
     * 
     * @param index the index of the interface
     */
    public void setIndex(int index) {
        this.index = index;
    }
    
    /**
     * Gets the pointer to the start of the super interface indices.
     * 
     * @return the pointer to the start of the super interface indices
     */
    public int getImplementsStartIndex() {
        return implementsStartIndex;
    }
    
    /**
     * Sets the pointer to the start of the super interface indices and the number of super 
     * interfaces.
     * 
     * @param implementsStartIndex the pointer to the start of the super interface indices
     * @param superInterfaceCount the number of super interfaces
     */
    public void setImplementsInfo(int implementsStartIndex, int superInterfaceCount) {
        // Start and count are always set together, so they describe the same run. For example,
        // start 10 with count 3 covers entries 10, 11 and 12.
        this.implementsStartIndex = implementsStartIndex;
        this.superInterfaceCount = superInterfaceCount;
    }
    
    /**
     * Gets the number of super interfaces.
     * 
     * @return the number of super interfaces
     */
    public int getSuperInterfaceCount() {
        return superInterfaceCount;
    }
    
    /**
     * Returns the class file of the current interface.
     * 
     * @return the class file of the current interface
     */
    public ClassFile getClassFile() {
        return classFile;
    }
}
