package bralaria;

import bralaria.javaClass.FieldDescriptor;

/**
 * Instances of this class represent the resolution of a field reference.
 */
public class InstanceFieldInfo {
    /** The referenced field's descriptor. */
    private FieldDescriptor descriptor;
    
    /** The referenced field's index within a value array. */
    private int fieldIndex;
    
    /**
     * Creates a new instance.
     * 
     * @param descriptor the referenced field's descriptor
     * @param fieldIndex the referenced field's index within a value array
     */
    InstanceFieldInfo(FieldDescriptor descriptor, int fieldIndex) {
        // The constructor is package-private, so only code in this package creates instances. No
        // setters exist, so both values stay fixed after construction.
        this.descriptor = descriptor;
        this.fieldIndex = fieldIndex;
    }
    
    /**
     * Gets the referenced field's descriptor.
     * 
     * @return the referenced field's descriptor
     */
    public FieldDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Gets the referenced field's index within a value array.
     * 
     * @return the referenced field's index within a value array
     */
    public int getFieldIndex() {
        return fieldIndex;
    }
}
