/*
 * A method record for native methods that adds a NativeMethodId. The id stays null until
 * setNativeMethodId is called; everything else comes from AbstractMethodInfo.
 */
package bralaria;

import bralaria.javaClass.ClassFile;
import bralaria.javaClass.Method;

public class NativeMethodInfo extends AbstractMethodInfo {
	public NativeMethodId nativeMethodId;
	
	public NativeMethodInfo(ClassFile classFile, Method method) {
		super(classFile, method);
	}

	public void setNativeMethodId(NativeMethodId nativeMethodId) {
		this.nativeMethodId = nativeMethodId;
	}

	public NativeMethodId getNativeMethodId() {
		return nativeMethodId;
	}
}
