package bralaria;

import bralaria.javaClass.AccessFlags;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.Method;
import bralaria.javaClass.MethodDescriptor;
import bralaria.javaClass.attribute.CodeAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Instances of this class represent a method defined in a module. For each method defined in an
 * application an object is created and each has an index in the method table. Methods
 * are the basic execution units of a Java application.
 */
public class MethodInfo extends AbstractMethodInfo {
    protected Linker linker;
    
    /** The index of the method in the method table. */
    private int index;

    /** The max_stack value of the execution frame. */
    private int maxStack;
    
    /** The max_locals value of the execution frame. */
    private int maxLocals;
    
    /** The bytecodes of the method. */
    private byte[] code;
    
    /** The exception handlers of the method. */
    private ExceptionInfo[] exceptions;
    
    /**
     * The offset of the method in its module.
     */
    private int codeOffset;
        
    /** 
     * The number of fields required to store the method arguments including the receiver. 
     */
    private int argsFieldCount;

    /** An identifier assigned to the method by this linker if the method is native.
     * 
     * @see bralaria.NativeMethodId
     */
    private NativeMethodId nativeMethodId;
    
    /** 
     * The size of the part of the module holding this method. 
     */
    private int sizeInModule;

    /**
     * A mapping from the PCs in the original application to the PCs in the module containing
     * the method. The length of this array is a multiple of two. An pair <code>(pc_app, pc_module)
     * </code> defines that:
     * <ul>
     * <li><code>pc_app</code> is the PC of an instruction in the application methods; and</li>
     * <li><code>pc_module</code> is the PC of an instruction <code>inst</code> in the module 
     * methods such that <code>inst</code> is the translation of the instruction
     * whose PC in the application is <code>pc_app</code>.</li>
     * </ul>
     */
    private int[] pcMap;
    
    /**
     * If this method is a simple getter for instance field <code>fieldIndex</code>,
     * it is set to <code>fieldIndex</code>.
     */ 
    private int getter1For = -1;
    
    /**
     * Like <code>getter1For</code>, but the method returns a long or double,
     * i.e., a value requiring two fields. 
     * 
     * @see #getter1For
     */
    private int getter2For = -1;
    
    /**
     * Creates a new instance.
     * @param linker the linker resolving the method's references
     * @param cf the ClassFile in which this method is defined
     * @param method the binary model of this method
     */
    public MethodInfo(Linker linker, ClassFile cf, Method method) {
        // The linker and maxLocals must be set before indicateSpecialMethod runs. It resolves
        // getfield references through the linker and tests getMaxLocals.
        super(cf, method);
        this.linker = linker;
        index = -1;
        // Argument fields come from the descriptor, and instance methods add one for the receiver.
        // For example, (II)V needs two fields when static and three otherwise.
        argsFieldCount = (new MethodDescriptor(method.getDescriptor())).getArgsFieldCount();
        if (!isStatic()) {
            argsFieldCount++;
        }
        // Native methods are not read for a Code attribute, so their maxStack and maxLocals stay
        // 0.
        if ((method.getAccessFlags() & AccessFlags.ACC_NATIVE) == 0) {
            CodeAttribute ca = method.getAttributes().getFirst(CodeAttribute.class);        
            maxStack = ca.getMaxStack();
            maxLocals = ca.getMaxLocals();
        }

        indicateSpecialMethod();
    }

    public boolean isNative() {
        return (flags & 0x10) != 0;
    }
    
    public boolean isStatic() {
        return (flags & 2) != 0;
    }
    
    /**
     * Gets the class file of the class defining this method.
     * 
     * @return the class file of the class defining this method
     */
    @Override
    public ClassFile getClassFile() {
        return classFile;
    }
    
    /**
     * Gets the index of this method in the method table.
     * @return the index of this method in the method table
     */
    public int getIndex() {
        return index;
    }
    
    /**
     * Set the value returned by getIndex.
     * @param methodIndex the value returned by getIndex
     */
    public void setIndex(int methodIndex) {
        index = methodIndex;
    }
    
    /**
     * Gets the max_stack value of the execution frame.
     * @return the max_stack value of the execution frame 
     * @see #getMaxLocals
     */
    public int getMaxStack() {
        return maxStack;
    }
    
    /**
     * Gets the max_locals value of the execution frame.
     * @return the max_locals value of the execution frame 
     * @see #getMaxStack
     */
    public int getMaxLocals() {
        return maxLocals;
    }
    
    /**
     * Gets the bytecodes of this method.
     * @return the bytecodes of this method
     */
    public byte[] getCode() {
        return code;
    }
    
    /**
     * Gets the exception handlers of this method.
     * @return the exception handlers of this method
     */
    public ExceptionInfo[] getExceptionInfos() {
        return exceptions;
    }
    
    /**
     * Sets the bytecodes of this method.
     * @param code the bytecodes of this method
     */
    public void setCode(byte[] code) {
        this.code = code;
    }
    
    /**
     * Sets the exception handlers of this method if there are any and marks the method as
     * having exception handlers.
     * @param exceptions the exception handlers of this method
     */
    public void setExceptions(ExceptionInfo[] exceptions) {
        // A null or empty array changes nothing. Earlier handlers and the flag remain, so this
        // call can never clear them.
        if (exceptions != null && exceptions.length > 0) {
            this.exceptions = exceptions;
            flags |= 0x20;
        }
    }
    
    /**
     * Gets the offset in bytes of this method in its module.
     * @return the offset in bytes of this method in its module
     */
    public int getCodeOffset() {
        return codeOffset;
    }
    
    /**
     * Sets the offset in bytes of this method in its module.
     * 
     * @param codeOffset the offset in bytes of this method in its module
     */
    public void setCodeOffset(int codeOffset) {
        this.codeOffset = codeOffset;
    }
    
    /**
     * Gets the number of fields required to store the method arguments including the receiver.
     * @return the number of fields required to store the method arguments including the receiver 
     */
    public int getArgsFieldCount() {
        return argsFieldCount;
    }
    
    /**
     * Returns the length of this method's code.
     * @return the length of this method's code
     */
    public int getCodeLength() {
        // For native methods, code may be null because indicateSpecialMethod returns before
        // setting it when there is no Code attribute. That is why the native check comes first.
        return isNative() ? 0 : code.length;
    }
    
    /**
     * Returns the number of exception handlers of this method.
     * @return the number of exception handlers of this method
     */
    public int getExceptionCount() {
        // The exceptions field stays null unless setExceptions received a non-empty array.
        return isNative() ? 0 : exceptions == null ? 0 : exceptions.length;
    }
    
    /**
     * Gets the flags of this method.
     * @return the flags of this method 
     */
    @Override
    public int getFlags() {
        return flags;
    }
    
    /**
     * Gets the binary model of this method.
     * @return the binary model of this method
     */
    @Override
    public Method getMethod() {
        return method;
    }
    
    /**
     * Gets the native method id of this method.
     * 
     * @return the native method id of this method, or <code>null</code> if none has been set
     * @see bralaria.NativeMethodId
     */
    public NativeMethodId getNativeMethodId() {
        return nativeMethodId;
    }
    
    public void setNativeId(NativeMethodId nativeMethodId) {
        this.nativeMethodId = nativeMethodId;
    }
    
    /**
     * Gets the size of this method in the module in bytes.
     *
     * @return the size of this method in the module in bytes
     */
    public int getSizeInModule() {
        return sizeInModule;
    }
    
    public void setSizeInModule(int sizeInModule) {
        this.sizeInModule = sizeInModule;
    }
    
    public void setHasNextFlag() {
        // This only sets the bit. Nothing in this class clears it again.
        flags |= 0x40;
    }
    
    /**
     * Defines the PC mapping for this method.
     * 
     * @param pcMap the PC mapping for this method
     */
    public void setPCMap(Map<Integer, Integer> pcMap) {
        // Pairs are stored sorted by application PC. For example, {7=12, 3=4} becomes [3, 4, 7,
        // 12], and an empty map gives an empty array. Each call replaces the whole mapping.
        ArrayList<Integer> list = new ArrayList<Integer>(pcMap.size());
        list.addAll(pcMap.keySet());
        Collections.sort(list);
        this.pcMap = new int[2 * list.size()];
        int pos = 0;
        for (int i = 0, n = list.size(); i < n; i++) {
            this.pcMap[pos++] = list.get(i);
            this.pcMap[pos++] = pcMap.get(list.get(i));
        }
    }
    
    /**
     * Gets the PC mapping for this method.
     * @return the PC mapping for this method
     */
    public int[] getPCMap() {
        return pcMap;
    }
    
    /**
     * Translates an application-relative PC within this method to a module-relative PC.
     * @param appPC the application-relative PC
     * @return the corresponding module-relative PC or -1
     */
    public int translatePC(int appPC) {
        // setPCMap must have been called first, or pcMap is null. Only even positions are tested,
        // so a module PC never matches as a key.
        for (int i = 0; i < pcMap.length; i += 2) {
            if (pcMap[i] == appPC) {
                return pcMap[i + 1];
            }
        }
        return -1;
    }
    
    /**
     * Gets the method id which is the concatenation of the method signature with the id of the 
     * defining class delimited by '#'.
     * 
     * @return the method id 
     */
    @Override
    public String getId() {
        // This uses the same format as MethodResolution's method id: the class name, '#', then the
        // signature.
        return classFile.getClassName() + '#' + method.getSignature();
    }
    
    /**
     * Returns the identifier of this method.
     */
    @Override
    public String toString() {
        return getId();
    }
    
    /**
     * Gets the index of the field for which this method is the first getter.
     * 
     * @return The index of the field for which this method is the first getter.
     * @see #getGetter2For()
     */
    public int getGetter1For() {
        return getter1For;
    }
    
    /**
     * Gets the index of the field for which this method is the second getter (i.e., the
     * method returns a long or double).
     * 
     * @return The index of the field for which this metod is the second getter (i.e., the
     * method returns a long or double).
     * @see #getGetter1For()
     */
    public int getGetter2For() {
        return getter2For;
    }
    
    /**
     * Indicates if the method is known to be empty.
     * 
     * @return <code>true</code> if the method is known to be empty; otherwise, <code>false</code>.
     */
    public boolean isEmpty() {
        return (flags & 0x40000) != 0;
    }
    
    /**
     * Checks this method and sets flags or information depending on that.
     */
    private void indicateSpecialMethod() {
        // Without a Code attribute, code stays null and neither getter index nor the empty bit is
        // set.
        CodeAttribute codeAttribute = method.getCode();
        if (codeAttribute == null) {
            return; 
        }
        code = codeAttribute.getCode();
        ConstantPool cp = classFile.getConstantPool();

        // Simple getter: aload_0; getfield #index; xreturn
        if (code.length == 5 && 
            (code[0] & 0xFF) == 42 &&        // aload_0
            (code[1] & 0xFF) == 180 &&       // getfield
            getMaxLocals() == 1) {           // one arg only (the receiver)
            
            // Five bytes is exactly aload_0 (1 byte), getfield with a two-byte index (3 bytes) and
            // a return (1 byte).
            int constantPoolIndex;
            // Return opcodes not listed here leave both getter fields at -1.
            switch (code[4] & 0xFF) {
                case 172: // ireturn
                case 174: // freturn
                case 176: // areturn
                    // The constant pool index is big-endian. For example, bytes 0x01 0x2C give
                    // 300.
                    constantPoolIndex = ((code[2] & 0xFF) << 8) | (code[3] & 0xFF);
                    getter1For = linker.resolveInstanceField(cp, constantPoolIndex).getFieldIndex();
                    break;
                    
                // Long and double results occupy two fields, so they are recorded in getter2For
                // instead of getter1For.
                case 173: // lreturn
                case 175: // dreturn
                    constantPoolIndex = ((code[2] & 0xFF) << 8) | (code[3] & 0xFF);
                    getter2For = linker.resolveInstanceField(cp, constantPoolIndex).getFieldIndex();
                    break;
            }
            
        }
        
        // A method consisting of a single return instruction is empty
        if (code.length == 1 && 
            (code[0] & 0xFF) == 177) {
            // A one-byte body holding opcode 177 (return) sets the bit that isEmpty reads.
            flags |= 0x40000;
        }
    }
}
