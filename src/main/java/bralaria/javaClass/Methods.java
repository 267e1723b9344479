package bralaria.javaClass;

import bralaria.javaClass.constant.ConstantMethodRef;
import bralaria.javaClass.constant.ConstantNameAndType;
import bralaria.javaClass.constant.ConstantUTF8;

import java.io.DataInputStream;
import java.util.ArrayList;

/**
 * Contains all methods of a java class file.
 */
public class Methods {

	/**
	 * Contains all methods of the java class.
	 */
	private Method methods[];

	/**
	 * Reference to objects of the class's constant pool.
	 */
	private ConstantPool constantPool;

	/**
	 * Creates an array of {@link Method} objects defined as methods of the java class.
	 *
	 * @param in {@link java.io.DataInputStream} linked to the class file.
	 * @param constantPool The java class's {@link ConstantPool}.
	 * @throws Exception If there are components of the class file, which are unknown to "JavaRed".
	 */
	public Methods(DataInputStream in, ConstantPool constantPool) throws Exception{

		this.constantPool=constantPool;

		// methods_count is an unsigned 16-bit value, so there can be 0 to 65535 methods. Each
		// Method consumes its own bytes, so they are built in file order.
		int len = in.readUnsignedShort();
		methods=new Method[len];

		for (int i = 0; i < len; i++) {
			methods[i] = new Method(in, constantPool);
		}
	}

	//---Getter/Setter---

	/**
	 * Gets the number of methods in the java class.
	 * @return The number of methods in the java class.
	 */
	public int size() {
		return methods.length;
	}
	/**
	 * Gets the method at specified index.
	 * @param index The specified index position.
	 * @return The method at specified index.
	 */
	public Method getAt(int index) {
		return methods[index];
	}


	/**
	 * Gets a specific method by its name and descriptor.
	 * @param name The name of the method.
	 * @param descriptor The descriptor of the method.
	 * @return The method with specified name and descriptor.
	 */
	public Method getMethod(String name, String descriptor) {

		// Compares the resolved name and descriptor strings. Both indexes must point at
		// ConstantUTF8 entries or the cast throws. Returns null when nothing matches.
		for(int i=0; i<methods.length; i++){

			String methodname = ((ConstantUTF8)constantPool.getAt(methods[i].getNameIndex())).getStrVal();
			String methoddescr = ((ConstantUTF8)constantPool.getAt(methods[i].getDescriptorIndex())).getStrVal();

			if(methodname.equals(name) && methoddescr.equals(descriptor)){
				return methods[i];
			}
		}
		return null;
	}

	/**
	 * Gets a specific methods by the details of a {@link ConstantMethodRef} object located in the class's constant pool.
	 * @param e {@link ConstantMethodRef} object located in the class's constant pool.
	 * @return The method specified by the details of a {@link ConstantMethodRef} object located in the class's constant pool.
	 */
	public Method getMethod(ConstantMethodRef e) {
		// Compares constant pool indexes, not strings, so the ref must come from this class's
		// pool. The ref's class is not consulted. Returns null when nothing matches.
		for(int i=0; i<methods.length; i++){
			ConstantNameAndType nameAndType = (ConstantNameAndType)constantPool.getAt(e.getNameTypeIndex());
			if(methods[i].getNameIndex()==nameAndType.getNameIndex() && methods[i].getDescriptorIndex()==nameAndType.getDescriptorIndex()){
				return methods[i];
			}
		}
		return null;
	}

	/**
	 * Gets all native methods of the java class.
	 * @return All native methods of the java class.
	 */
	public Method[] getNativeMethods(){
		// Keeps declaration order. A class without native methods yields an empty array, never
		// null.
		ArrayList<Method> methodArray=new ArrayList<>();
		for(Method m: this.methods){
			if(m.hasAccessFlag(AccessFlags.ACC_NATIVE)) {
				methodArray.add(m);
			}
		}
		return methodArray.toArray(new Method[methodArray.size()]);
	}


}
