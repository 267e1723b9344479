package bralaria;

/**
 * Beinhaltet einen Importindex und eine Id eines nativen Methodenaufrufs.
 */
public class NativeMethodId {
	public int importIndex;
	public int nativeId;
	
	public NativeMethodId(int importIndex, int nativeId) {
		this.importIndex = importIndex;
		this.nativeId = nativeId;
	}

	/**
	 *
	 * @return den Importindex für das Modul in den oberen 16 Bit, die native Id in den unteren.
	 */
	public int getIdForMethodInfo() {
		// Example: module import index 3 and nativeId 5 give 0x30005. nativeId must lie in
		// 0..65535, or its bits merge into the import index.
		return Linker.getImportIndexForModule(importIndex)<<16 | nativeId;
	}

	/**
	 *
	 * @return den Importindex für das Modul.
	 */
	public int getImportIndexForModule() {
		return Linker.getImportIndexForModule(importIndex);
	}
	
	/**
	 * Shows the raw importIndex, not the module one.
	 */
	public String toString() {
		return importIndex+":"+nativeId;
	}
}
