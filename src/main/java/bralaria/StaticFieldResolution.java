/*
 * Holds an import index and an index for a static field. getImportIndex returns the raw value,
 * while getImportIndexForModule maps it through Linker.getImportIndexForModule.
 */
package bralaria;

public class StaticFieldResolution {
	private int importIndex;
	private int index;
	public StaticFieldResolution(int importIndex, int index) {
		this.importIndex = importIndex;
		this.index = index;
	}
	public int getImportIndex() {
		return importIndex ;
	}
	public int getImportIndexForModule() {
		return Linker.getImportIndexForModule(importIndex);
	}
	public int getIndex() {
		return index;
	}
}
