package bralaria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Writes the C files for the native side of the VM: the table of the native methods the
 * module implements, a header with the indexes of the module and a header with one struct
 * per class holding its instance fields.
 */
public class CLangExports
{
	private Linker linker;
	
	/** The module name made a C name */
	private String name;
	
	public CLangExports(Linker linker)
	{
		this.linker = linker;
		// Computed once and used as the prefix of every define, guard and table name.
		this.name = cName(linker.getConfig().getModuleName());
	}
	
	/**
	 * Makes a C name from a Java name: every character other than A-Z, a-z and 0-9
	 * becomes '_'.
	 */
	private static String cName(String javaName)
	{
		return javaName.replaceAll("[^A-Za-z0-9]", "_");
	}
	
	/**
	 * Writes the prototypes and the table of the native methods this module implements,
	 * in the order of their native ids.
	 */
	public void doNativeC(File file) throws IOException
	{
		List<NativeMethodInfo> natives = new ArrayList<NativeMethodInfo>();
		for(NativeMethodInfo nativeMethodInfo : linker.getNativeMethodInfos())
		{
			// Only natives whose importIndex is -1 are listed in the table.
			if(nativeMethodInfo.getNativeMethodId().importIndex == -1)
			{
				natives.add(nativeMethodInfo);
			}
		}
		// The table is written in ascending native id order.
		Collections.sort(natives, new Comparator<NativeMethodInfo>()
		{
			public int compare(NativeMethodInfo n1, NativeMethodInfo n2)
			{
				return n1.getNativeMethodId().nativeId - n2.getNativeMethodId().nativeId;
			}
		});
		
		StringBuilder prototypes = new StringBuilder();
		StringBuilder table = new StringBuilder();
		for(NativeMethodInfo nativeMethodInfo : natives)
		{
			String id = nativeMethodInfo.getId();
			prototypes.append("void ").append(cName(id)).append("(void);\n");
			table.append('\t').append(cName(id)).append(", /* ")
				.append(nativeMethodInfo.getNativeMethodId().nativeId).append(' ').append(id).append(" */\n");
		}
		// A 0 entry always closes the table, so a module without natives still gives a one-element
		// array.
		write(file, prototypes + "\nvoid (* const " + name + "_natives[])(void) = {\n" + table + "\t0\n};\n");
	}
	
	/**
	 * Writes the indexes of the classes, methods and static fields and the ids of the
	 * native methods of the module as defines.
	 */
	public void doModuleH(File file) throws IOException
	{
		StringBuilder b = new StringBuilder();
		b.append("#ifndef MODULE_").append(name).append("_H\n");
		b.append("#define MODULE_").append(name).append("_H\n\n");
		for(ClassInfo classInfo : linker.getClassInfos())
		{
			define(b, "CLASS_" + cName(classInfo.getClassFile().getClassName()), classInfo.getIndex());
		}
		for(MethodInfo methodInfo : linker.getMethodInfos())
		{
			define(b, "METHOD_" + cName(methodInfo.getId()), methodInfo.getIndex());
		}
		for(FieldList.FieldEntry field : linker.getStaticPrimitiveFields())
		{
			define(b, "STATIC_PRIMITIVE_" + cName(field.getClassName() + '#' + field.getName()), field.getIndex());
		}
		for(FieldList.FieldEntry field : linker.getStaticReferenceFields())
		{
			define(b, "STATIC_REFERENCE_" + cName(field.getClassName() + '#' + field.getName()), field.getIndex());
		}
		for(NativeMethodInfo nativeMethodInfo : linker.getNativeMethodInfos())
		{
			// Native ids are written as 8-digit hex, for example 0x0000002A.
			b.append("#define ").append(name).append("_NATIVE_").append(cName(nativeMethodInfo.getId()))
				.append(String.format(" 0x%08X\n", nativeMethodInfo.getNativeMethodId().getIdForMethodInfo()));
		}
		b.append("\n#endif\n");
		write(file, b.toString());
	}
	
	private void define(StringBuilder b, String key, int value)
	{
		b.append("#define ").append(name).append('_').append(key).append(' ').append(value).append('\n');
	}
	
	/**
	 * Writes one struct per class with instance fields, one member per field in index order.
	 */
	public void doStructH(File file) throws IOException
	{
		StringBuilder b = new StringBuilder();
		b.append("#ifndef CLSTRUCT_").append(name).append("_H\n");
		b.append("#define CLSTRUCT_").append(name).append("_H\n\n");
		// pack(4) caps member alignment at 4 bytes, so int64_t and double members are not padded
		// to 8.
		b.append("#include <stdint.h>\n\n#pragma pack(push, 4)\n\n");
		for(ClassInfo classInfo : linker.getClassInfos())
		{
			FieldList fields = classInfo.getInstanceFields();
			// Classes without instance fields get no struct, since an empty struct is not valid C.
			if(fields.size() == 0)
			{
				continue;
			}
			HashSet<String> members = new HashSet<String>();
			b.append("typedef struct {\n");
			for(FieldList.FieldEntry field : fields)
			{
				String member = cName(field.getName());
				// A C name seen before gets the field index appended, so x becomes x_3 for index
				// 3.
				if(!members.add(member))
				{
					member = member + '_' + field.getIndex();
					members.add(member);
				}
				String descriptor = field.getDescriptor().toString();
				b.append('\t').append(getCType(descriptor.charAt(0))).append(' ').append(member)
					.append("; /* ").append(field.getIndex()).append(' ').append(descriptor).append(" */\n");
			}
			b.append("} ").append(cName(classInfo.getClassFile().getClassName())).append(";\n\n");
		}
		b.append("#pragma pack(pop)\n\n#endif\n");
		write(file, b.toString());
	}
	
	private static String getCType(char type)
	{
		switch(type)
		{
			case 'F': return "float";
			case 'J': return "int64_t";
			case 'D': return "double";
			// References and arrays are 32-bit values; every other type, boolean, byte, char and
			// short included, takes an int32_t.
			case 'L': case '[': return "uint32_t";
		}
		return "int32_t";
	}
	
	private static void write(File file, String text) throws IOException
	{
		// FileWriter uses the platform default charset, and close runs even if the write fails.
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try
		{
			bw.write(text);
		}
		finally
		{
			bw.close();
		}
	}
}
