/*
 * Writes a per-class size report to a file. Classes come from the linker and are ordered by the
 * summed module size of their methods, largest first. Each class line is followed by its methods,
 * also largest first. A class's methods are the contiguous slice of the linker's method array that
 * starts at its methods start index and is method-count long. Both the sorting and the report read
 * that same slice, so the two arrays must come from the same linker state.
 */
package bralaria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Comparator;

public class ModuleSizeInfoBuilder {
	/**
	 * Used only to end the class header lines; method lines and the blank line after each class
	 * end with '\n'.
	 */
	public final static String NL=System.getProperty("line.separator");
	private Linker linker;
	
	public ModuleSizeInfoBuilder(Linker linker) {
		this.linker = linker;
	}
	
	// sorts descending: larger values come first
	private static int cmp(int value1, int value2) {
		if (value1 == value2)
			return 0;
		if (value1 < value2)
			return 1;
		return -1;
	}
	
	private ClassInfo[] sortClassInfos(ClassInfo[] allClassInfos, MethodInfo[] methodInfos) {
		// Sorts a shallow copy, so the order of the array passed in is left unchanged.
		allClassInfos = allClassInfos.clone();
		Arrays.sort(allClassInfos, new Comparator<ClassInfo>() {
			public int compare(ClassInfo ci1, ClassInfo ci2) {
				return cmp(getSize(ci1), getSize(ci2));				
			}

			// Recomputed on every comparison. For example, start index 4 and count 3 sum the sizes
			// of entries 4, 5 and 6.
			private int getSize(ClassInfo ci) {
				int size = 0;
				for (int methodIndex=ci.getMethodsStartIndex(); methodIndex < ci.getMethodsStartIndex()+ci.getMethodCount(); methodIndex++)
					size+=methodInfos[methodIndex].getSizeInModule();
				return size;
			}
		});
		return allClassInfos;
	}

	public MethodInfo[] getMethodInfos(ClassInfo ci, MethodInfo[] allMethodInfos) {
		// Copies the class's slice into a new array before sorting, so allMethodInfos keeps the
		// order the ClassInfo index ranges rely on.
		MethodInfo[] methodInfos = new MethodInfo[ci.getMethodCount()];
		int j=0;
		for (int methodIndex=ci.getMethodsStartIndex(); methodIndex < ci.getMethodsStartIndex()+ci.getMethodCount(); methodIndex++)
			methodInfos[j++] = allMethodInfos[methodIndex];
		
		Arrays.sort(methodInfos, new Comparator<MethodInfo>() {
			public int compare(MethodInfo mi1, MethodInfo mi2) {
				return cmp(mi1.getSizeInModule(), mi2.getSizeInModule());				
			}
		});
		return methodInfos;
	}
	
	public void doModuleInfo(File file) throws Exception {		
		StringBuilder result = new StringBuilder();
		MethodInfo[] allMethodInfos = linker.getMethodInfos();
		// The unsorted method array is needed here because the class ranges index into it.
		ClassInfo[] allClassInfos = sortClassInfos(linker.getClassInfos(),allMethodInfos);
		
		for (int i=0; i < allClassInfos.length; i++) {
			StringBuilder methodBuilder = new StringBuilder();
			MethodInfo[] methodInfos = getMethodInfos(allClassInfos[i], allMethodInfos);
			int size = 0;
			for (int j=0; j < methodInfos.length; j++) {
				int sizeOfMethodInfo = methodInfos[j].getSizeInModule();
				// Each method line has the form tab, size, two tabs, name plus descriptor.
				methodBuilder.append('\t').append(sizeOfMethodInfo).append("\t\t");
				methodBuilder.append(methodInfos[j].getMethod().getSignature()).append('\n');
				size += sizeOfMethodInfo;
			}			
			// The class total is the sum of the method sizes just appended, so it matches the
			// value sortClassInfos ordered by.
			result.append(size).append('\t').append('\t');
			result.append(allClassInfos[i].getClassFile().getClassName()).append(NL);
			result.append(methodBuilder).append('\n');
			
		}
		// FileWriter replaces any existing file. The finally block closes the writer even when the
		// write throws.
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			bw.write(result.toString());
		} finally {
			bw.close();
		}
	}
	
	
}
