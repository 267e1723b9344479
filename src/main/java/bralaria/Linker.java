/*
 * Links compiled classes and interfaces, together with the definitions of imported modules, into
 * one binary module image held in memory. link() runs a fixed sequence of steps. It collects the
 * classes, interfaces and strings, then builds the class, interface, field, method and implements
 * tables and checks limits and hash collisions. Next it translates every bytecode method through a
 * CodeTranslator that is given this linker, and finally writes the pools as 4-byte-aligned
 * segments behind a header. The tables filled by the early steps are shared by the later steps and
 * by the public resolve methods. The layout is written twice so that code offsets and segment
 * offsets settle, and save writes the finished image.
 */
package bralaria;

import bralaria.javaClass.AccessFlags;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.ConstantPool;
import bralaria.javaClass.Field;
import bralaria.javaClass.FieldDescriptor;
import bralaria.javaClass.Fields;
import bralaria.javaClass.Interfaces;
import bralaria.javaClass.Method;
import bralaria.javaClass.Methods;
import bralaria.javaClass.constant.ConstantFieldRef;
import bralaria.javaClass.constant.ConstantNameAndType;
import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class Linker implements Constants
{
	/**
	 * Supplies the link mode, search paths, module name, imports, ignore list, byte order and code
	 * alignment; it is read throughout link and exposed through getConfig.
	 */
	private Config config;
	
	//Collected linker data
	private ClassFile[] classes;
	/**
	 * Filled in step 1 from the data collector. A position in this array, like a position in
	 * classes, becomes that type's index in the pools and in TypeInfo.
	 */
	private ClassFile[] interfaces;
	/**
	 * Built in step 7, with every <clinit> method first and then each class's non-abstract methods
	 * in class order. A position in this array is the method index used by resolution and written
	 * to the method pool.
	 */
	private MethodInfo[] methodInfos;
	/**
	 * Abstract class methods and interface methods get no code and no method index; these two
	 * arrays only let resolution find their owner and flags.
	 */
	private AbstractMethodInfo[] abstractMethodInfos;
	private InterfaceMethodInfo[] interfaceMethodInfos;
	/**
	 * The iteration order of this set fixes the order of the string pool and so every index handed
	 * out by makeStringPool.
	 */
	private HashSet<String> strings;
	
	//Module dependencies
	private ModuleDependencies dependencies;
	/**
	 * Direct imports only. Position i is the import index used in TypeInfo and NativeMethodId, and
	 * it is stored in the module as i + 1 by getImportIndexForModule. init never leaves it null.
	 */
	private ModuleDef[] imports;	
	
	//Compiled data
	private HeaderInfo headerInfo = new HeaderInfo();	
	/**
	 * Holds the byte images of the header and of each pool, produced by the make* steps and
	 * concatenated by makeFile.
	 */
	private ModuleSections moduleSections = new ModuleSections();
	private HashMap<String, Integer> stringIndexes = new HashMap<String, Integer>();
	private HashMap<String, ClassInfo> classInfos = new HashMap<String, ClassInfo>();
	private HashMap<String, InterfaceInfo> interfaceInfos = new HashMap<String, InterfaceInfo>();
	/**
	 * Shared implements table. A class or interface owns a run of consecutive entries chained by
	 * hasNext, and types with identical interface lists share one run (see findImplementsSection).
	 */
	private ArrayList<ImplementsInfo> implementsInfos = new ArrayList<ImplementsInfo>();
	/**
	 * Static fields are split by kind. A field's position in its list is the static field index
	 * returned by resolveStaticField, and the two counts go into the header.
	 */
	private FieldList staticPrimitiveFields = new FieldList();
	private FieldList staticReferenceFields = new FieldList();
	/**
	 * Null until the first makeFile; isLinked, and through it importNativeMethods, use this to
	 * tell whether the layout has been built.
	 */
	private byte[] fileData;
	/**
	 * Next free local native id. It starts at 0 and is shared by getNativeMethodId and
	 * assignImportedNativeMethodIds, so imported native methods are numbered after the module's
	 * own.
	 */
	private int currentNativeId;
	/**
	 * Native methods handed in through importNativeMethods; they are numbered as local natives and
	 * listed after the module's own in getNativeMethodInfos.
	 */
	private List<NativeMethodInfo> importedNativeMethods = new ArrayList<NativeMethodInfo>();
	/**
	 * Number of <clinit> entries at the front of methodInfos; makeFileHeader writes it as the last
	 * header field.
	 */
	private int clinitMethodCount;
	
	public Config getConfig()
	{
		return config;
	}
	
	public Linker(Config config)
	{
		this.config = config;
	}
	
	/**
	 * Shifts every index by one so that 0 can mean this module. For example -1 gives 0, 0 gives 1
	 * and 61 gives 62, while 62 would give 63 and throws; this is the same bound of 62 imports
	 * that ensureLimitsOk applies.
	 */
	public static int getImportIndexForModule(int importIndex)
	{
		int i = (importIndex == -1 ? 0 : (importIndex + 1));
		if(i > 62)
		{
			throw new RuntimeException("Import index " + importIndex + " is to large");
		}
		return i;
	}
	
	public HeaderInfo getHeaderInfo()
	{
		return headerInfo;
	}
	
	/**
	 * Rebuilds the array in the order of classes by name lookup, so it is only valid after step 2
	 * of link.
	 */
	public ClassInfo[] getClassInfos()
	{
		ClassInfo[] infos = new ClassInfo[classes.length];
		for(int i = 0; i < classes.length; i++)
		{
			infos[i] = getClassInfo(classes[i].getClassName());
		}
		return infos;
	}
	
	public InterfaceInfo[] getInterfaceInfos()
	{
		InterfaceInfo[] infos = new InterfaceInfo[interfaces.length];
		for(int i = 0; i < interfaces.length; i++)
		{
			infos[i] = getInterfaceInfo(interfaces[i].getClassName());
		}
		return infos;
	}
	
	public ImplementsInfo[] getImplementsInfos()
	{
		return implementsInfos.toArray(new ImplementsInfo[implementsInfos.size()]);
	}
	
	public MethodInfo[] getMethodInfos()
	{
		return methodInfos;
	}
	
	/**
	 * Native methods defined here come first, with the ids assigned in step 7. The imported native
	 * methods follow, carrying the ids given by assignImportedNativeMethodIds.
	 */
	public List<NativeMethodInfo> getNativeMethodInfos()
	{
		ArrayList<NativeMethodInfo> list = new ArrayList<NativeMethodInfo>();
		for(MethodInfo methodInfo : methodInfos)
		{
			if(methodInfo.getMethod().hasAccessFlag(AccessFlags.ACC_NATIVE))
			{
				NativeMethodInfo ni = new NativeMethodInfo(
					methodInfo.getClassFile(), 
					methodInfo.getMethod());
				ni.setNativeMethodId(methodInfo.getNativeMethodId());
				list.add(ni);
			}
		}
		for(NativeMethodInfo nativeMethodInfo : importedNativeMethods)
		{
			list.add(nativeMethodInfo);
		}
		return list;
	}
	
	public AbstractMethodInfo[] getAbstractMethodInfos()
	{
		return abstractMethodInfos;
	}
	
	public InterfaceMethodInfo[] getInterfaceMethodInfos()
	{
		return interfaceMethodInfos;
	}
	
	public HashMap<String, Integer> getStringIndexes()
	{
		return stringIndexes;
	}
	
	/**
	 * Only works after makeStringPool (step 12). A string the collector did not gather throws
	 * instead of yielding a default index.
	 */
	public int getStringIndex(String string)
	{
		Integer index = stringIndexes.get(string);
		if(index == null)
		{
			throw new RuntimeException("Could not find String '" + string + "' in string pool");
		}
		return index;
	}
	
	public FieldList getStaticReferenceFields()
	{
		return staticReferenceFields;
	}
	
	public FieldList getStaticPrimitiveFields()
	{
		return staticPrimitiveFields;
	}
	
	public ModuleDependencies getDependencies()
	{
		return dependencies;
	}
	
	/**
	 * In EXE mode the collector starts from the main class on the class search path, and in LIB
	 * mode it reads the configured jar; any other mode throws.
	 */
	private DataCollector createDataCollector()
	{
		if(config.getLinkMode() == LinkMode.EXE)
		{
			return new DataCollectorExe(config.getMainClass(), config.getClassSearchPath());
		}
		else if(config.getLinkMode() == LinkMode.LIB)
		{
			return new DataCollectorLib(config.getJarFile());
		}
		else
		{
			throw new RuntimeException("Illegal link mode");
		}
	}
	
	/**
	 * Each search path entry becomes a file URL. When no module search path is configured the
	 * result is null, and init passes that null on to ModuleDependencies.
	 */
	private URLClassLoader createModuleClassLoader() throws MalformedURLException
	{
		final String[] searchPath = config.getModuleSearchPath();
		if(searchPath == null)
		{
			return null;
		}
		URL[] urls = new URL[searchPath.length];
		for(int i = 0; i < searchPath.length; i++)
		{
			File f = new File(searchPath[i]);
			urls[i] = f.toURI().toURL();
		}
		return new URLClassLoader(urls);
	}
	
	private void init() throws Exception
	{
		// The loader is closed in the finally block right after ModuleDependencies is built.
		// Anything that has to be read through it must therefore be read during that construction.
		URLClassLoader moduleClassLoader = createModuleClassLoader();
		try
		{
			dependencies = new ModuleDependencies(
				config.getModuleName(), 
				config.getImports(),
				moduleClassLoader);
		}
		finally
		{
			if(moduleClassLoader != null)
			{
				moduleClassLoader.close();
			}
		}
		// Turning null into an empty array lets every later loop and length check over imports run
		// without null tests.
		imports = dependencies.getImports();
		if(imports == null)
		{
			imports = new ModuleDef[0];
		}
	}
	
	/**
	 * The steps must keep this order, because each one consumes state filled by earlier ones.
	 * Class and interface infos (2, 3) come before any type lookup, method indexes (7) before
	 * translation (13), string indexes (12) before translation, and the code offsets from the code
	 * pool (14) before the method pool (17).
	 */
	public void link() throws Exception
	{
		//0. Init
		{
			init();
		}
		
		//1. Datensammler aus den Classfiles auslesen
		{
			DataCollector dataCollector = createDataCollector();
			dataCollector.setImports(imports);
			dataCollector.setIgnore(config.getIgnore());
			dataCollector.collect();
			classes = dataCollector.getClasses();
			interfaces = dataCollector.getInterfaces();
			strings = dataCollector.getStrings();
		}
		
		//2. Klasseninfos erstellen
		{
			createClassInfos();
		}
		
		//3. Interfaceinfos erstellen
		{
			createInterfaceInfos();
		}
		
		//4. Statische Felder der Klassen bestimmen
		{
			createStaticFieldInfos();
		}

		//5. Instanzfelder zu den Klassen bestimmen
		{
			createInstanceFieldInfos();
		}
		
		//6. Typinfos fuer die Superklassen der Klassen bestimmen
		{
			setSuperClassTypeInfo();
		}
		
		//7. Methoden und Methodentabelle bestimmen
		{
			createMethodTableAndMethodInfos();
		}
		
		//8. Ids fuer importierte Methoden vergeben
		{
			assignImportedNativeMethodIds();
		}
		
		//9. Implements Infos der Klassen bestimmen
		{
			createImplementsInfos();
		}
		
		//10. Limits kontrollieren
		{
			ensureLimitsOk();
		}
		
		//11. Kollisionen der Hashs der Methoden kontrollieren
		{
			ensureSignatureHashsOk();
		}
		
		//12. Stringpool erstellen
		{
			makeStringPool();
		}
		
		//13. Code in Module-Code umwandeln
		{
			convertCodesAndExceptions();
		}
		
		//14. Code-Pool erstellen
		{
			makeCodePool();
		}
		
		//15. Interfacepool erstellen
		{
			makeInterfacePool();
		}
		
		//16. Classpool erstellen
		{
			makeClassPool();
		}
		
		//17. Methodenpool erstellen
		{
			makeMethodPool();
		}
		
		//18. Implementspool erstellen
		{
			makeImplementsPool();
		}
		
		//19. Importpool erstellen
		{
			makeImportPool();
		}
		
		//20. Fileheader erstellen
		{
			// The header is built here so the first makeFile knows its size. The offsets it holds
			// are not final yet, and makeFile rebuilds it after the layout.
			makeFileHeader();
		}
		
		//21. Temporaeres File erstellen
		{
			// The first layout stores every segment offset in headerInfo. The method pool from
			// step 17 was built before the code pool offset was set by makeFile, so its code
			// offsets are not final.
			makeFile();
		}
		
		//22. Methodenpool mit den Offsets aus makeFile neu erstellen
		{
			// Rebuilding the method pool with the code pool offset now known does not move
			// anything. Every method record is 12 bytes, so the pool's length, and with it every
			// later segment offset, stays as laid out.
			makeMethodPool();
		}
		
		//23. Modul erstellen
		{
			// The second layout produces the final image, and makeFile refreshes the header again
			// from the same offsets.
			makeFile();
		}
	}
	
	/**
	 * A name of at most 16 characters is meant to fit the 16-byte name slots of the import pool,
	 * and at most 62 imports keeps getImportIndexForModule within range.
	 */
	private void ensureLimitsOk()
	{
		if(config.getModuleName().length() > 16)
		{
			throw new RuntimeException("Name of module '" + config.getModuleName() + 
				"' to large. Length of " + config.getModuleName().length() + " exceeds maximum of " + 16 + " characters");
		}
		if(imports.length > 62)
		{
			throw new RuntimeException("To many imports for module '" + config.getModuleName() + "'. " +
				imports.length + " exceeds maximum of " + 62);	
		}
		for(int i = 0; i < imports.length; i++)
		{
			String importModuleName = imports[i].getModuleName();
			if(importModuleName.length() > 16)
			{
				throw new RuntimeException("Name of module " + importModuleName + " to long." +
					" Should be not longer than: " + 16);
			}
		}
	}
	
	private void createClassInfos()
	{
		for(int i = 0; i < classes.length; i++)
		{
			ClassInfo classInfo = new ClassInfo(classes[i]);
			classInfo.setIndex(i);
			classInfos.put(classes[i].getClassName(), classInfo);
		}
	}
	
	private void createInterfaceInfos()
	{
		for(int i = 0; i < interfaces.length; i++)
		{
			InterfaceInfo interfaceInfo = new InterfaceInfo(interfaces[i], i);
			interfaceInfos.put(interfaces[i].getClassName(), interfaceInfo);
		}
	}
	
	/**
	 * Looks through all dependencies for one that exports a native id for this class and
	 * signature. The first hit is translated into this module's import numbering.
	 */
	private NativeMethodId getNativeMethodId(ClassFile classFile, Method method)
	{
		for(ModuleDef moduleDef : dependencies)
		{
			NativeMethodId nativeMethodId = moduleDef.getImportedNativeMethodId(
				classFile.getClassName(), 
				method.getSignature());
			if(nativeMethodId != null)
			{
				// The exporting module must be a direct import, because only direct imports have
				// an import index. A dependency that is not a direct import throws here.
				for(int i = 0; i < imports.length; i++)
				{
					if(imports[i] == moduleDef)
					{
						nativeMethodId.importIndex = i;
						return nativeMethodId;
					}
				}
				throw new RuntimeException(
					"Module " + config.getModuleName() + " needs import " + moduleDef.getModuleName());
			}
		}
		// When no dependency exports the method, it is native to this module and takes the next
		// local id. For example, the third such method gets id 2 with import index -1.
		return new NativeMethodId(-1, currentNativeId++);
	}
	
	/**
	 * Fuer jede auszufuehrende Methode wird ein MethodInfo-Objekt angelegt.
	 * Andernfalls wird ein AbstractMethodInfo-Objekt zum spaeteren Auffinden
	 * der MethodInfo zu einem Interface erzeugt.
	 */
	private void createMethodTableAndMethodInfos()
	{
		int methodCount;
		ClassFile classFile;
		Methods classMethods;
		MethodInfo methodInfo;
		
		MethodInfo lastMethodInfo = null;
		ArrayList<MethodInfo> methodInfos = new ArrayList<MethodInfo>();
		ArrayList<AbstractMethodInfo> abstractMethodInfos = new ArrayList<AbstractMethodInfo>();
		ArrayList<InterfaceMethodInfo> interfaceMethodInfos = new ArrayList<InterfaceMethodInfo>();

		//Erstelle zuerst die MethodInfos fuer alle <clinit>-Methoden

		ClassInitMethodSorter cis = new ClassInitMethodSorter();
		// The sorter decides the order of the <clinit> methods of both classes and interfaces.
		// They take indexes 0 to clinitMethodCount - 1 and form one hasNext chain across all
		// types.
		cis.add(classes);
		cis.add(interfaces);
		ArrayList<Method> clinitMethods = cis.sort();
		
		clinitMethodCount = clinitMethods.size();

		for(Method method : clinitMethods)
		{
			classFile = cis.getClassFileFromMethod(method);
			methodInfo = new MethodInfo(this, classFile, method);
			methodInfo.setIndex(methodInfos.size());
			// hasNext is set on the predecessor only once a successor exists, so the final entry
			// of a chain is the only one without it.
			if(lastMethodInfo != null)
			{
				lastMethodInfo.setHasNextFlag();
			}
			methodInfos.add(methodInfo);
			lastMethodInfo = methodInfo;
		}
		
		//Erstelle MethodInfos aller nicht-abstrakten Klassen
		//und AbstractMethodInfos fuer abstrakte Methoden.
		
		for(int i = 0; i < classes.length; i++)
		{
			classFile = classes[i];
			classMethods = classFile.getMethods();
			int startIndex = methodInfos.size();

			// Resetting this for each class makes each class's methods a chain of their own that
			// ends at the class's last method.
			lastMethodInfo = null;
			methodCount = classMethods.size();
			
			for(int n = 0; n < methodCount; n++)
			{
				Method m = classMethods.getAt(n);
				
				// <clinit> already sits at the front, so it stays out of the class's method range;
				// resolveMethod0 therefore never finds it through the class.
				if(m.getName().equals("<clinit>"))
				{
					//Nicht die <clinit>-Methoden hinzufuegen
					continue;
				}
				
				if(m.hasAccessFlag(AccessFlags.ACC_ABSTRACT))
				{
					abstractMethodInfos.add(new AbstractMethodInfo(classFile, m));
				}
				else
				{
					methodInfo = new MethodInfo(this, classFile, m);
					methodInfo.setIndex(methodInfos.size());
					
					if(m.hasAccessFlag(AccessFlags.ACC_NATIVE))
					{
						methodInfo.setNativeId(getNativeMethodId(classFile, m));
					}
					
					methodInfos.add(methodInfo);
					if(lastMethodInfo != null)
					{
						lastMethodInfo.setHasNextFlag();
					}
					lastMethodInfo = methodInfo;
				}
			}
			
			// The range covers only the MethodInfos just added, not the abstract methods. For
			// example, start 7 and count 3 mean indexes 7, 8 and 9.
			getClassInfo(classFile.getClassName()).setMethodsInfo(startIndex, methodInfos.size() - startIndex);
		}
		
		//Erstelle InterfaceMethodInfos fuer Interfaces
		
		for(int i = 0; i < interfaces.length; i++)
		{
			classFile = interfaces[i];
			classMethods = classFile.getMethods();
			
			methodCount = classMethods.size();
			for(int n = 0; n < methodCount; n++)
			{
				Method m = classMethods.getAt(n);
				// Interface methods are recorded here only for lookup by resolveInterfaceMethod0.
				// The only interface methods with a MethodInfo are the <clinit> ones added at the
				// start.
				interfaceMethodInfos.add(new InterfaceMethodInfo(classFile, m));
			}
		}
		
		this.methodInfos = methodInfos.toArray(new MethodInfo[methodInfos.size()]);
		this.abstractMethodInfos = abstractMethodInfos.toArray(new AbstractMethodInfo[abstractMethodInfos.size()]);
		this.interfaceMethodInfos = interfaceMethodInfos.toArray(new InterfaceMethodInfo[interfaceMethodInfos.size()]);
	}
	
	/**
	 * Linear scan over NATIVE_TYPE_WRAPPER_CLASS_NAMES from Constants, with an exact,
	 * case-sensitive name comparison.
	 */
	private static final boolean isNativeTypeWapperClass(String className)
	{
		for(String name : NATIVE_TYPE_WRAPPER_CLASS_NAMES)
		{
			if(name.equals(className))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Appends every static field of the given types to the primitive or the reference list, in
	 * declaration order, so the call order decides the indexes.
	 */
	private void createStaticFields(ClassFile[] classFiles)
	{
		ClassFile classFile;
		Field foundField; 
		int classFilesSize, fieldCount, i, n;
		Fields fields;
		FieldList.FieldEntry fieldEntry;
		boolean nativeTypeWrapperClass;
		
		classFilesSize = classFiles.length;
		for(i = 0; i < classFilesSize; i++)
		{
			classFile = classFiles[i];
			fields = classFile.getFields();
			nativeTypeWrapperClass = isNativeTypeWapperClass(classFile.getClassName());
			fieldCount = fields.getLength();
			
			for(n = 0; n < fieldCount; n++)
			{
				foundField = fields.get(n);
				// Instance fields get no static slot, and neither do static fields that carry a
				// constant value.
				if(!foundField.hasAccessFlag(AccessFlags.ACC_STATIC) || foundField.isConstantValue())
				{
					continue;
				}
				//Skip the TYPE field for native type wrapper classes
				if(nativeTypeWrapperClass && foundField.getName().equals("TYPE"))
				{
					continue;
				}
				fieldEntry = new FieldList.FieldEntry(
					classFile.getClassName(),
					foundField.getName(), 
					foundField.getDescriptor());
				// The descriptor alone decides the list, so an index is only meaningful together
				// with the kind of the field.
				if(fieldEntry.getDescriptor().isReferenceField())
				{
					staticReferenceFields.add(fieldEntry);
				}
				else
				{
					staticPrimitiveFields.add(fieldEntry);
				}
			}
		}
	}
	
	/**
	 * Classes are added before interfaces, so within each list class fields come first; the header
	 * counts are taken afterwards.
	 */
	private void createStaticFieldInfos()
	{
		createStaticFields(classes);
		createStaticFields(interfaces);
		
		headerInfo.staticPrimitiveFieldCount = staticPrimitiveFields.getFieldCount();
		headerInfo.staticReferenceFieldCount = staticReferenceFields.getFieldCount();
	}
	
	/**
	 * Liste mit allen Instanzfeldern einer Klasse
	 * @param className
	 * @return FieldList
	 */
	private FieldList createInstanceFieldInfos(String className)
	{	
		int i;
		// Fuer Klassen des aktuellen Moduls ist der Modulindex -1
		int moduleIndex = getImportIndexForClass(className);
		
		FieldList result;
		if(moduleIndex == -1)
		{
			ClassInfo cis = getClassInfo(className);
			ClassFile classFile = cis.getClassFile();
			Field field;
			
			// Recursing into the superclass first puts inherited fields ahead of the class's own,
			// so a field keeps its position in every subclass. For A with x and B extends A with
			// y, B's list holds A.x before B.y.
			if(classFile.hasSuperClass())
			{
				result = createInstanceFieldInfos(classFile.getSuperClassName());
			}
			else
			{
				result = new FieldList();
			}
			
			Fields fields = classFile.getFields();
			for(i = 0; i < fields.getLength(); i++)
			{
				field = fields.get(i);
				if(field.hasAccessFlag(AccessFlags.ACC_STATIC))
				{
					continue;
				}
				result.add(new FieldList.FieldEntry(className, 
					field.getName(), field.getDescriptor()));
			}
		}
		else
		{
			// An imported ancestor ends the recursion. Its complete list, inherited fields
			// included, comes from the module definition of that import.
			result = imports[moduleIndex].getInstanceFields(className);
		}
		
		return result;
	}
	
	private void createInstanceFieldInfos()
	{
		String className;
		FieldList fieldList;
		
		//Nur fuer die Klassen die im Modul definiert sind
		for(int i = 0; i < classes.length; i++)
		{
			className = classes[i].getClassName();
			try
			{
				fieldList = createInstanceFieldInfos(className);
				getClassInfo(className).setInstanceFields(fieldList);
			}
			catch(Exception e)
			{
				// The class name is added to the message because the recursion can fail deep
				// inside a superclass chain.
				throw new RuntimeException("Error while creating instance field infos for class: " + className, e);
			}
		}
	}
	
	/**
	 * A class without a superclass gets a TypeInfo with a null name, kind 1 and index -1 instead
	 * of a lookup, so getTypeInfo is never called with null.
	 */
	private void setSuperClassTypeInfo()
	{
		int i;
		ClassFile classFile;
		String className, superClassName;
		TypeInfo superTypeInfo;
		
		for(i = 0; i < classes.length; i++)
		{
			classFile = classes[i];
			className = classFile.getClassName();
			superClassName = classFile.getSuperClassName();
			superTypeInfo = new TypeInfo(superClassName, 1, -1, -1);
			if(superClassName != null)
			{
				superTypeInfo = getTypeInfo(superClassName);
			}
			getClassInfo(className).setSuperTypeInfo(superTypeInfo);
		}
	}
	
	/**
	 * Polynomial hash over the signature's characters, with int overflow wrapping silently. For
	 * example, "a" gives h = 97 and hash 97, while "ab" gives h = 60549 * 97 + 98 = 5873351, with
	 * halves 89 and 40647, and hash 40647 ^ 89 = 40606.
	 */
	public static int signatureHash(String signature)
	{		
		int h = 0;
		int l = signature.length();
		char[] c = signature.toCharArray();
		
		for(int i = 0; i < l; i++)
		{
			h = (60549 * h + c[i]);
		}

		// Folds the 32-bit value to 16 bits by XOR of its halves, because makeMethodPool writes
		// the hash as a short.
		return 0xFFFF & ((0xFFFF & h) ^ ((0xFFFF & (h >>> 16))));
	}
	
	/**
	 * Ensures that no two different signatures visible along one superclass chain share a 16-bit
	 * hash, since non-static methods carry only that hash in the method pool.
	 */
	private void ensureSignatureHashsOk()
	{
		DefMap methodMap;
		HashMap<String, ArrayList<String>> definedMethodSignatures
			= new HashMap<String, ArrayList<String>>();
		
		//1. Collect method signatures of the imported modules
		for(ModuleDef moduleDef : dependencies)
		{
			// Every dependency is scanned, not only the direct imports, so ancestors that live in
			// modules this one does not import directly are covered as well.
			DefArray definedMethods = moduleDef.getArray("methods");
			int n = definedMethods.size();
			
			for(int i = 0; i < n; i++)
			{
				methodMap = definedMethods.getMap(i);
				String definedIn = methodMap.getStr("definedIn");
				String signature = methodMap.getStr("signature");
				int flags = methodMap.getInt("flags");
				
				// 0x10002 combines the bits that resolveSpecialMethod and resolveStaticMethod
				// report as private and static. Methods with either bit, and constructors, are
				// left out of the comparison.
				if((flags & 0x10002) != 0)
				{
					continue;
				}
				if(signature.startsWith("<init>"))
				{
					continue;
				}
	
				if(!definedMethodSignatures.containsKey(definedIn))
				{
					definedMethodSignatures.put(definedIn, new ArrayList<String>());
				}
				definedMethodSignatures.get(definedIn).add(signature);
			}
		}
		
		//2. Collect method signatures of the module
		for(MethodInfo methodInfo : methodInfos)
		{
			String signature = methodInfo.getMethod().getSignature();
			String className = methodInfo.getClassFile().getClassName();
			int flags = methodInfo.getFlags();
			
			if((flags & 0x10002) != 0)
			{
				continue;
			}
			if(signature.startsWith("<init>"))
			{
				continue;
			}
			
			if(!definedMethodSignatures.containsKey(className))
			{
				definedMethodSignatures.put(className, new ArrayList<String>());
			}
			definedMethodSignatures.get(className).add(signature);
		}
		
		//3. Create a supertable
		HashMap<String, String> superTable = new HashMap<String, String>();
		// Maps each class name to its superclass name, from all dependencies first and then from
		// the local classes, which overwrite any entry with the same name.
		for(ModuleDef moduleDef : dependencies)
		{
			DefArray moduleClasses = moduleDef.getArray("classes");
			int n = moduleClasses.size();
			for(int i = 0; i < n; i++)
			{
				DefMap classMap = moduleClasses.getMap(i);
				superTable.put(classMap.getStr("name"), classMap.getStr("superName"));
			}
		}
		for(int i = 0; i < classes.length; i++)
		{
			superTable.put(classes[i].getClassName(), classes[i].getSuperClassName());
		}
		
		//4. Go through method signatures of the module
		
		for(int i = 0; i < classes.length; i++)
		{
			String className = classes[i].getClassName();
			ArrayList<String> list = definedMethodSignatures.get(className);
			if(list == null)
			{
				continue;
			}

			final int listSize = list.size();
			for(int n = 0; n < listSize; n++)
			{
				String signature = list.get(n);
				String curClassName = className;
				
				//Ueber alle Superklassen der Klasse ermitteln
				while(curClassName != null)
				{
					// Walks the class and each ancestor until superTable yields null. Identical
					// signatures are overrides and are allowed, while different signatures with
					// equal hashes stop the link.
					ArrayList<String> listOfCurClass
						= definedMethodSignatures.get(curClassName);
					if(listOfCurClass != null)
					{
						int listOfCurClassCount = listOfCurClass.size();
						for(int j = 0; j < listOfCurClassCount; j++)
						{
							String otherSignature = listOfCurClass.get(j);
							if(otherSignature.equals(signature))
							{
								continue;
							}
							
							if(signatureHash(otherSignature) == signatureHash(signature))
							{
								String methodId1 = className + "#" + signature;
								String methodId2 = curClassName + "#" + otherSignature;
								
								throw new RuntimeException(
									"Method " + methodId1 + " and " + methodId2 +
									" have the same hash value");
							}
						}
					}
					
					curClassName = superTable.get(curClassName);
				}
			}
		}
	}
	
	public boolean hasClass(String className)
	{
		return classInfos.containsKey(className);
	}
	
	public ClassInfo getClassInfo(String className)
	{
		ClassInfo result = classInfos.get(className);
		if(result == null)
		{
			throw new RuntimeException("Klasseninfo zur Klasse " +
				className + " nicht vorhanden");
		}
		return result;
	}
	
	public InterfaceInfo getInterfaceInfo(String interfaceName)
	{
		InterfaceInfo result = interfaceInfos.get(interfaceName);
		if(result == null)
		{
			throw new RuntimeException("Interfaceinfo zum Interface " +
				interfaceName + " nicht vorhanden");
		}
		return result;			
	}
	
	/**
	 * Checks if the given name is a interface
	 * @param name Name of the interface
	 * @return <c>true</c> if the given name is the name of a interface
	 */
	private boolean isInterface(String name)
	{
		if(interfaceInfos.containsKey(name))
		{
			return true;
		}
		
		for(int i = 0; i < imports.length; i++)
		{
			if(imports[i].containsInterface(name))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the given name is a class
	 * @param name Name of the class
	 * @return <c>true</c> if the given name is the name of a class
	 */	
	private boolean isClass(String name)
	{
		if(classInfos.containsKey(name))
		{
			return true;
		}
		
		for(int i = 0; i < imports.length; i++)
		{
			if(imports[i].containsClass(name))
			{
				return true;
			}
		}
		return false;
	}	
	
	public int getNativeTypeId(char c)
	{
		switch(c)
		{
			case 'Z': return 1;
			case 'B': return 2;
			case 'C': return 3;
			case 'S': return 4;
			case 'I': return 5;
			case 'J': return 6;
			case 'F': return 7;
			case 'D': return 8;
		}
		
		throw new RuntimeException(c + " is not a native type character");
	}
	
	/**
	 * Finds an existing run of implements entries equal to this interface list, so types can share
	 * it. For example, if A implements I, J and has created entry 0 (I, next) and entry 1 (J,
	 * last), then B implements I, J reuses start 0, and C implements J reuses start 1.
	 */
	private int findImplementsSection(Interfaces interfaces)
	{
		int arrayCount = interfaces.size();
		
		if(arrayCount <= 0)
		{
			return -1;
		}
		
		int implementsInfosSize = implementsInfos.size();
		
		for(int i = 0; (i + arrayCount) <= implementsInfosSize; i++)
		{
			boolean ok = true;
			for(int n = 0; n < arrayCount; n++)
			{
				ImplementsInfo implementsInfo = implementsInfos.get(i + n);
				String arrayInterface = implementsInfo.getTypeInfo().getName();
				
				if(!(interfaces.get(n).equals(arrayInterface)))
				{
					ok = false;
					break;
				}
 
				// A match must end exactly at the list's last interface: hasNext is set on all
				// earlier entries and cleared on the last one. A longer or shorter chain is
				// rejected.
				if(!implementsInfo.hasNext() && n < (arrayCount - 1))
				{
					ok = false;
					break;
				}
				if(implementsInfo.hasNext() && n == (arrayCount - 1))
				{
					ok = false;
					break;
				}
			}
			if(ok)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	private void createImplementsInfos()
	{	
		//1.Classes
		for(int i = 0; i < classes.length; i++)
		{
			Interfaces interfaces = classes[i].getInterfaces();
			int interfacesCount = interfaces.size();
			String className = classes[i].getClassName();
						
			if(interfacesCount > 0)
			{
				// When no identical run exists, a new run is appended; each entry carries its own
				// table index and has hasNext on all but the last.
				int startIndex = findImplementsSection(interfaces);
				if(startIndex == -1)
				{
					startIndex = implementsInfos.size();
					for(int n = 0; n < interfacesCount; n++)
					{
						String interfaceName = interfaces.get(n);
						ImplementsInfo implementsInfo = new ImplementsInfo(
							startIndex + n,
							getTypeInfo(interfaceName),
							n < (interfacesCount - 1));
						
						implementsInfos.add(implementsInfo);
					}
				}
				
				getClassInfo(className).setImplementsInfo(startIndex, interfacesCount);
			}
		}
		
		//2.Interfaces
		for(int i = 0; i < interfaces.length; i++)
		{
			// Superinterfaces of each local interface go into the same shared table by the same
			// rules, so an interface and a class with equal lists can share a run.
			Interfaces interfaces = this.interfaces[i].getInterfaces();
			int interfacesCount = interfaces.size();
			String interfaceName = this.interfaces[i].getClassName();
						
			if(interfacesCount > 0)
			{
				int startIndex = findImplementsSection(interfaces);
				if(startIndex == -1)
				{
					startIndex = implementsInfos.size();

					for(int n = 0; n < interfacesCount; n++)
					{
						String childInterfaceName = interfaces.get(n);
						ImplementsInfo implementsInfo = new ImplementsInfo(
							startIndex + n,
							getTypeInfo(childInterfaceName),
							n < (interfacesCount - 1));
						
						implementsInfos.add(implementsInfo);
					}
				}

				getInterfaceInfo(interfaceName).setImplementsInfo(startIndex, interfacesCount);
			}
		}
	}

	/**
	 * Checks if the given name is definied in the module and returns the
	 * index of the module where the definition is located or -1 if its defined in
	 * the current module
	 * @param className Name of the class
	 * @return Index of the imported module 
	 * where the definition is located or -1 if its defined in the current module
	 */
	public int getImportIndexForClass(String className)
	{
		if(classInfos.containsKey(className))
		{
			return -1;
		}
		// The first import containing the class wins, and an unknown class throws rather than
		// returning a sentinel.
		for(int i = 0; i < imports.length; i++)
		{
			if(imports[i].containsClass(className))
			{
				return i;
			}
		}
		throw new RuntimeException("Could not find module which contains class " + className + ".");
	}

	private int getImportIndexForInterface(String interfaceName)
	{
		if(interfaceInfos.containsKey(interfaceName))
		{
			return -1;
		}
		
		for(int i = 0; i < imports.length; i++)
		{
			if(imports[i].containsInterface(interfaceName))
			{
				return i;
			}
		}
		
		throw new RuntimeException("Could not find module which contains interface " + interfaceName);
	}

	/**
	 * Interfaces are tested before classes. The second TypeInfo argument is 2 for an interface and
	 * 1 for a class, and the index is either the local array position or the 'index' entry of the
	 * imported definition.
	 */
	public TypeInfo getTypeInfo(String name)
	{
		if(isInterface(name))
		{
			int importIndex = getImportIndexForInterface(name);
			int index;
			
			if(importIndex == -1)
			{
				index = getInterfaceInfo(name).getIndex();
			}
			else
			{
				DefMap interfaceMap = imports[importIndex].findInterfaceDef(name);
				index = interfaceMap.getInt("index");
			}
			return new TypeInfo(name, 2, importIndex, index);
		}
		else if(isClass(name))
		{
			int importIndex = getImportIndexForClass(name);
			int index;
			
			if(importIndex == -1)
			{
				index = getClassInfo(name).getIndex();
			}
			else
			{
				DefMap classMap = imports[importIndex].findClassDef(name);
				index = classMap.getInt("index");
			}
			
			return new TypeInfo(name, 1, importIndex, index);
		}
		
		throw new RuntimeException("Could not find type for name " + name);
	}
	
	/**
	 * Translates a native id reported by the import at importIndex into this module's import
	 * numbering; the passed object itself is changed and returned.
	 */
	public NativeMethodId mapNativeMethodId(NativeMethodId nativeMethodId, int importIndex)
	{
		// -1 Function is in same module as class
		if(importIndex == -1)
		{
			return nativeMethodId;
		}
		else if(nativeMethodId.importIndex == -1)
		{
			// nativeMethodId definied in this module. map import index
			nativeMethodId.importIndex = importIndex;
			return nativeMethodId;
		}
		else
		{
			// nativeMethodId definied outside the current module
			// map id with index
			String[] moduleImports = imports[importIndex].getImports();
			// For example, if import 3 reports an id with its own import index 1, then
			// moduleImports[1] names that module; if this module imports the same name at position
			// 5, the id's index becomes 5. Without such a match the result is null.
			if(moduleImports != null && moduleImports.length > 0)
			{
				// get the module name of referenced module
				String importModuleName = moduleImports[nativeMethodId.importIndex];
				
				// Check if current module is importing the referenced module
				for(int i = 0; i < imports.length; i++)
				{
					if(imports[i].getModuleName().equals(importModuleName))
					{
						nativeMethodId.importIndex = i;
						return nativeMethodId;
					}
				}
			}
		}
		// Could not find nativeMethodId
		return null;
	}
	
	/**
	 * Reads the Fieldref at the given index and resolves its owner, name and descriptor to an
	 * instance field index. Indexes above 0xFF are refused, the same byte limit that makeClassPool
	 * applies to field counts; Linker.error always throws, so such an index never returns.
	 */
	public InstanceFieldInfo resolveInstanceField(ConstantPool constantPool, int fieldrefIndex)
	{
		ConstantFieldRef fieldRef = (ConstantFieldRef)constantPool.getAt(fieldrefIndex);
		String className = fieldRef.getClassName();
		
		ConstantNameAndType nameAndType = fieldRef.getNameAndType();
		String fieldName = nameAndType.getName();
		FieldDescriptor fieldDescriptor = new FieldDescriptor(nameAndType.getDescriptor());

		int index = resolveInstanceField(className, fieldName, fieldDescriptor);

		if(index > 0xFF)
		{
			Linker.error("Instance field index greater than 0xFF: %d %s#%s",
				index, className, fieldName);
		}
		
		return new InstanceFieldInfo(fieldDescriptor, index);
	}
	
	/**
	 * Search order: the class's own non-abstract methods, its abstract methods, then the
	 * superclass chain, then its interfaces, for local and imported classes alike. null means the
	 * signature was found nowhere, and the callers turn that into an error.
	 */
	public MethodResolution resolveMethod0(String className, String methodSignature)
	{
		// Array types have no class of their own, so methods called on them are looked up in
		// java/lang/Object.
		if(className.charAt(0) == '[')
		{
			className = "java/lang/Object";
		}
		
		//Finde die Klasse zu der die Methode gehoert
		int moduleIndex = getImportIndexForClass(className);
		if(moduleIndex == -1)
		{
			ClassInfo classInfo = getClassInfo(className);
			
			//1. Statische Methoden sind immer im Modul
			//2. Private-Methoden sind immer im Modul
			//3. Public-Methoden verwenden die Methoden der eigenen
			//   Klasse falls diese nicht abstrakt sind.
			MethodInfo methodInfo;
			int methodsStartIndex = classInfo.getMethodsStartIndex();
			int methodsCount = classInfo.getMethodCount();
							
			// Only this class's own range from step 7 is scanned; i is the global method index
			// placed in the resolution.
			for(int i = methodsStartIndex, n = (methodsStartIndex + methodsCount); i < n; i++)
			{
				methodInfo = methodInfos[i];
				//Pruefe den Index der Methode
				if(methodInfo.getMethod().getSignature().equals(methodSignature))
				{							
					final MethodResolution mr = new MethodResolution(
						classInfo.getClassFile().getClassName(),
						methodSignature,
						-1,
						i,
						methodInfo.getFlags(),
						classInfo.getClassFile().getAccessFlags());
					
					mr.setNativeMethodId(methodInfo.getNativeMethodId());
					mr.setGetterInfo(methodInfo.getGetter1For(), methodInfo.getGetter2For());
					
					return mr;
				}
			}
			
			AbstractMethodInfo ami;
			for(int i = 0; i < abstractMethodInfos.length; i++)
			{
				ami = abstractMethodInfos[i]; 
				if(ami.getClassFile().getClassName().equals(className) &&
					ami.getMethod().getSignature().equals(methodSignature))
				{
					// Abstract methods have no MethodInfo, so this resolution carries the flags of
					// the abstract entry and the owner's access flags, with no method index.
					return new MethodResolution(
						classInfo.getClassFile().getClassName(), 
						methodSignature, 
						moduleIndex,
						ami.getFlags(),
						ami.getClassFile().getAccessFlags());					
				}
			}
			
			//1. Schaue in den Superklassen nach
			if(classInfo.getClassFile().hasSuperClass())
			{
				// The superclass is searched before the interfaces, and a null result falls
				// through to the next source.
				MethodResolution mr = resolveMethod0(classInfo.getClassFile().getSuperClassName(), methodSignature);
				if(mr != null)
				{
					return mr;
				}
			}
			
			//2. Nun aber in den Interfaces
			Interfaces interfaces = classInfo.getClassFile().getInterfaces();
			for(int n = 0, z = interfaces.size(); n < z; n++)
			{
				MethodResolution mr = resolveInterfaceMethod0(interfaces.get(n), methodSignature);
				if(mr != null)
				{
					return mr;
				}				
			}
		}
		else
		{
			ModuleDef moduleDef = imports[moduleIndex];
			DefMap methodDef;
			
			methodDef = moduleDef.findMethodDef(className, methodSignature);
			
			if(methodDef != null)
			{
				MethodResolution modifiedResolution = moduleDef.resolveFromMethodMap(methodDef, moduleIndex);
				NativeMethodId nm = modifiedResolution.getNativeMethodId();
				
				if(nm != null)
				{
					// Native ids in an imported definition use that module's own import numbering
					// and are mapped into this module's; a null mapping is stored as is.
					modifiedResolution.setNativeMethodId(mapNativeMethodId(nm, modifiedResolution.getImportIndex()));
				}
				
				return modifiedResolution;
			}
			
			methodDef = moduleDef.findAbstractMethodDef(className, methodSignature);
			
			if(methodDef != null)
			{
				return moduleDef.resolveFromAbstractMethodMap(methodDef, moduleIndex);
			}
			
			DefMap classDef = moduleDef.findClassDef(className);
			if(classDef != null)
			{
				String superName = classDef.getStr("superName");
				if(superName != null)
				{
					MethodResolution mr = resolveMethod0(superName, methodSignature);
					if(mr != null)
					{
						return mr;
					}
				}
			}
			
			DefArray interfacesArr = moduleDef.getInterfaces(className);
			for(int i = 0, z = interfacesArr.size(); i < z; i++)
			{
				MethodResolution mr = resolveInterfaceMethod0(interfacesArr.getStr(i), methodSignature);
				if(mr != null)
				{
					return mr;
				}
			}
		}
	
		return null;
	}

	/**
	 * Searches the interface's own methods, then its superinterfaces depth-first, for local and
	 * imported interfaces alike; null if none of them declares the signature.
	 */
	public MethodResolution resolveInterfaceMethod0(String interfaceName, String methodSignature)
	{
		//Finde heraus, ob die Methode im aktuellen Modul, oder in einem anderen ist
		
		int moduleIndex = getImportIndexForInterface(interfaceName);
		
		if(moduleIndex == -1)
		{
			//3. Pruefe, ob eine InterfaceMethodInfo existiert
			InterfaceMethodInfo imInfo;
			for(int i = 0; i < interfaceMethodInfos.length; i++)
			{
				imInfo = interfaceMethodInfos[i];
				
				if(imInfo.getClassFile().getClassName().equals(interfaceName) &&
					imInfo.getMethod().getSignature().equals(methodSignature))
				{
					return new MethodResolution(
						imInfo.getClassFile().getClassName(), 
						methodSignature, 
						moduleIndex, 
						imInfo.getFlags(),
						imInfo.getClassFile().getAccessFlags());					
				}
			}
			
			//4. Erst in den Superinterfaces suchen
			Interfaces interfaces = getInterfaceInfo(interfaceName).getClassFile().getInterfaces();
			for(int n = 0, z = interfaces.size(); n < z; n++)
			{
				MethodResolution mr = resolveInterfaceMethod0(interfaces.get(n), methodSignature);
				if(mr != null)
				{
					return mr;
				}				
			}				
		}
		else
		{
			ModuleDef moduleDef = imports[moduleIndex];
			DefMap methodDef = moduleDef.findInterfaceMethodDef(interfaceName, methodSignature);
			if(methodDef != null)
			{
				return moduleDef.resolveFromInterfaceMethodMap( methodDef, moduleIndex);
			}
			DefMap interfaceDef = moduleDef.findInterfaceDef(interfaceName);
			// For an imported interface its 'extends' array lists the superinterfaces to search
			// next, in array order.
			DefArray extendedInterfaces = interfaceDef.getArray("extends");
			
			for(int i = 0, z = extendedInterfaces.size(); i < z; i++)
			{
				MethodResolution methodResolution = resolveInterfaceMethod0(extendedInterfaces.getStr(i), methodSignature);
				if(methodResolution != null)
				{
					return methodResolution;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Same search as resolveMethod0, but an unresolved method throws with class#signature in the
	 * message instead of yielding null.
	 */
	private MethodResolution resolveMethod(String className, String methodSignature)
	{
		MethodResolution methodResolution = resolveMethod0(className, methodSignature);
		if(methodResolution == null)
		{
			String methodId = className + "#" + methodSignature;
			throw new RuntimeException("Could not resolve method " + methodId);
		}
		return methodResolution;
	}
	
	public MethodResolution resolveStaticMethod(String className, String methodSignature)
	{
		MethodResolution methodResolution = resolveMethod(className, methodSignature);
		// Flag bit 2 must be set, since this check reports a missing bit 2 as a method that is not
		// static.
		if((methodResolution.getMethodFlags() & 2) == 0)
		{
			String methodId1 = className + "#" + methodSignature;
			String methodId2 = methodResolution.getClassName() + "#" + methodSignature;
			
			throw new RuntimeException("Resolved method " + methodId2 + " is not static while resolving " + methodId1);
		}
		return methodResolution;
	}
	
	public MethodResolution resolveSpecialMethod(String className, String methodSignature)
	{
		MethodResolution methodResolution = resolveMethod(className, methodSignature);
		
		String methodId1 = className + "#" + methodSignature;
		String methodId2 = methodResolution.getClassName() + "#" + methodSignature;
		int flags = methodResolution.getMethodFlags();
		
		if((flags & 2) != 0)
		{
			throw new RuntimeException("Resolved method " + methodId2 + " is static while resolving special method " + methodId1);
		}
		
		// With bit 0x10000, reported as private, the method must resolve in the very class named
		// in the call; a private method found in a superclass is rejected.
		if((flags & 0x10000) != 0)
		{
			if(!className.equals(methodResolution.getClassName()))
			{
				throw new RuntimeException("Resolved method " + methodId2 + " is private while resolving special method " + methodId1);
			}
		}
		return methodResolution;
	}
	
	public MethodResolution resolveVirtualMethod(String className, String methodSignature)
	{
		MethodResolution methodResolution = resolveMethod0(className, methodSignature);
		
		if(methodResolution != null)
		{
			int methodFlags = methodResolution.getMethodFlags();
			// The decision about which flag combinations count as virtual is left to
			// MethodInfo.isVirtualMethodFlags.
			if(!MethodInfo.isVirtualMethodFlags(methodFlags))
			{
				String methodId1 = className + "#" + methodSignature;
				String methodId2 = methodResolution.getClassName() + "#" + methodSignature;
				throw new RuntimeException("Resolved method " + methodId2 + " is not virtual while resolving " + methodId1);
			}
		}
		else
		{
			String methodId1 = className + "#" + methodSignature;
			throw new RuntimeException("Could not resolve virtual method " + methodId1);
		}
		return methodResolution;
	}
	
	public MethodResolution resolveInterfaceMethod(String interfaceName, String methodSignature)
	{
		MethodResolution methodResolution = resolveInterfaceMethod0(interfaceName, methodSignature);
		if(methodResolution != null)
		{
			return methodResolution;
		}
		
		String methodId1 = interfaceName + "#" + methodSignature;
		throw new RuntimeException("Could not resolve interface method " + methodId1);
	}
	
	public StaticFieldResolution resolveStaticField(String className, String fieldName, FieldDescriptor descriptor)
	{
		StaticFieldResolution sfr = null;
		
		// Try to resolve a class static field
		if(isClass(className))
		{
			// A name known as a class is never searched as an interface. A name that is neither,
			// or a search that yields null, ends in the exception below.
			sfr = resolveStaticFieldClass(className, fieldName, descriptor);
		}
		// Try to resolve a interface static field
		else if(isInterface(className))
		{
			sfr = resolveStaticFieldInterface(className, fieldName, descriptor);
		}
		
		if(sfr != null)
		{
			return sfr;
		}
		
		throw new RuntimeException("Couldn't resolve static field '" + fieldName + "' in class '" + className +"'");
	}
	
	/**
	 * The descriptor decides which of the two lists holds the field, so both the lookup and the
	 * index returned depend on the field's kind.
	 */
	private FieldList getStaticFieldList(FieldDescriptor fieldDescriptor)
	{
		return fieldDescriptor.isReferenceField() ? 
			staticReferenceFields : 
			staticPrimitiveFields;
	}
	
	/**
	 * Search order: the class's own static fields, then its interfaces, then the superclass chain;
	 * null when nothing matches anywhere.
	 */
	private StaticFieldResolution resolveStaticFieldClass(
		String className, String fieldName, FieldDescriptor descriptor)
	{
		int index;
		int importIndex = getImportIndexForClass(className);
		StaticFieldResolution sfr;
		
		if(importIndex == -1)
		{
			// Yields the field's position in the list for its kind, and -1 when this class
			// declares no such static field.
			index = getStaticFieldList(descriptor).getIndex(className, fieldName, descriptor);
			if(index != -1)
			{
				return new StaticFieldResolution(importIndex, index);
			}
			
			ClassFile classFile = getClassInfo(className).getClassFile();
			Interfaces interfaces = classFile.getInterfaces();
			
			// Search the static field in the interfaces
			for(int i = 0; i < interfaces.size(); i++)
			{
				// Interfaces are searched before the superclass, so a field found in an interface
				// wins over an equally named one in a superclass.
				sfr = resolveStaticFieldInterface(interfaces.get(i), fieldName, descriptor);
				if(sfr != null)
				{
					return sfr;
				}
			}
			
			// Search the static field in the superclass
			if(classFile.hasSuperClass())
			{
				return resolveStaticFieldClass(classFile.getSuperClassName(), fieldName, descriptor);
			}
		}
		else
		{
			ModuleDef moduleDef = imports[importIndex];
			
			// Get the index of an existing static field
			index = moduleDef.resolveStaticField(className, fieldName, descriptor);
			if(index != -1)
			{
				return new StaticFieldResolution(importIndex, index);
			}
			
			DefMap classDef = moduleDef.findClassDef(className);
			if(classDef != null)
			{
				DefArray interfaceDefs = moduleDef.getInterfaces(className);
				
				// Search the static field in the interfaces of the class
				for(int i = 0, z = interfaceDefs.size(); i < z; i++)
				{
					sfr = resolveStaticFieldInterface(interfaceDefs.getStr(i), fieldName, descriptor);
					if(sfr != null)
					{
						return sfr;
					}
				}
				
				// Search the static field in the superclasses
				String superName = classDef.getStr("superName");
				if(superName != null)
				{
					return resolveStaticFieldClass(superName, fieldName, descriptor);
				}
			}
		}
		
		// Unable to find a static field with this fieldname
		return null;
	}	
	
	/**
	 * Checks the interface's own static fields, then its superinterfaces depth-first, whether they
	 * are local or imported; null when none matches.
	 */
	private StaticFieldResolution resolveStaticFieldInterface(
		String interfaceName, String fieldName, FieldDescriptor descriptor)
	{
		int index;
		int importIndex = getImportIndexForInterface(interfaceName);
		StaticFieldResolution sfr = null;
		
		if(importIndex == -1)
		{
			// Return if interface contains the static field
			index = getStaticFieldList(descriptor).getIndex(interfaceName, fieldName, descriptor);
			if(index != -1)
			{
				return new StaticFieldResolution(importIndex, index);
			}
			
			// Search the static field in the interfaces of the interface
			Interfaces interfaces = getInterfaceInfo(interfaceName).getClassFile().getInterfaces();
			for(int i = 0; i < interfaces.size(); i++)
			{
				sfr = resolveStaticFieldInterface(interfaces.get(i), fieldName, descriptor);
				if(sfr != null)
				{
					return sfr;
				}
			}
		}
		else
		{
			ModuleDef moduleDef = imports[importIndex];
			
			// Get index of an existing static field
			index = moduleDef.resolveStaticField(interfaceName, fieldName, descriptor);
			if(index != -1)
			{
				return new StaticFieldResolution(importIndex, index);
			}
			
			DefMap interfaceDefs = moduleDef.findInterfaceDef(interfaceName);
			if(interfaceDefs != null)
			{
				// Iterate through the imported super interfaces
				DefArray superInterfaceDefs = moduleDef.getSuperInterfaces(interfaceName);
				for(int i = 0, z = superInterfaceDefs.size(); i < z; i++)
				{
					sfr = resolveStaticFieldInterface(superInterfaceDefs.getStr(i), fieldName, descriptor);
					if(sfr != null)
					{
						return sfr;
					}
				}
			}
		}
		
		// Static field could not be resolved
		return null;
	}	

	/**
	 * Local classes answer from the instance field list built in step 5. For imported classes the
	 * answer comes from the module definition, where -1 throws.
	 */
	public int resolveInstanceField(String className, String fieldName, FieldDescriptor descriptor)
	{
		int index;
		ClassInfo classInfo;
		int importIndex = getImportIndexForClass(className);
		
		if(importIndex == -1)
		{
			classInfo = getClassInfo(className);
			return classInfo.resolveInstanceField(fieldName, descriptor);
		}
		else
		{
			ModuleDef moduleDef = imports[importIndex];
			index = moduleDef.resolveInstanceField(className, fieldName, descriptor);
			if(index == -1)
			{
				throw new RuntimeException(
					"Couldn't resolve field '" + fieldName + ":" + descriptor + "' in class " + className);
			}
		}
		
		return index;
	}
	
	/**
	 * Gives every listed method a fresh local id from the shared counter, so each call advances
	 * the counter by the size of the list.
	 */
	private void assignImportedNativeMethodIds()
	{
		for(NativeMethodInfo mi : this.importedNativeMethods)
		{
			mi.setNativeMethodId(new NativeMethodId(-1, currentNativeId++));
		}
	}
	
	/**
	 * Entries already present by equals are skipped. Before the first makeFile the ids are
	 * assigned in step 8 of link; afterwards they are assigned right away.
	 */
	public void importNativeMethods(List<NativeMethodInfo> importedNativeMethods)
	{
		for(NativeMethodInfo mi : importedNativeMethods)
		{
			if(!this.importedNativeMethods.contains(mi))
			{
				this.importedNativeMethods.add(mi);
			}
		}
		if(isLinked())
		{
			assignImportedNativeMethodIds();
		}
	}
	
	public List<NativeMethodInfo> getImportedNativeMethods()
	{
		return this.importedNativeMethods;
	}
	
	/**
	 * The main method must resolve inside this module; a main inherited from an imported class is
	 * refused.
	 */
	private MethodResolution resolveMainMethod()
	{
		MethodResolution mr = 
			resolveMethod(config.getMainClass(), "main([Ljava/lang/String;)V");
		
		if(mr.getImportIndex() != -1)
		{
			throw new RuntimeException("Couldn't find main method: 'void main(String[])'");
		}
		
		return mr;
	}
	
	/**
	 * Copies the table counts into headerInfo; the code pool must already exist, because its
	 * length is read here.
	 */
	private void completeHeaderInfo()
	{
		headerInfo.stringCount = strings.size();
		headerInfo.classCount = classes.length;
		headerInfo.interfaceCount = interfaces.length;
		headerInfo.implementsCount = implementsInfos.size();
		headerInfo.methodCount = methodInfos.length;
		headerInfo.codePoolLength = moduleSections.codePool.length;
		headerInfo.importCount = imports.length;
	}
	
	private void checkLimit(int count, int maxNumber, String name)
	{
		if(count > maxNumber)
		{
			throw new RuntimeException(name + ": " + count + " > " + maxNumber);
		}
	}
	
	/**
	 * Layout: seven segment offsets and the file length as ints, then seven shorts, 46 bytes in
	 * all. The size never changes, so makeFile can overwrite the start of fileData in place.
	 */
	private void makeFileHeader() throws IOException
	{
		BufferWriter writer = new BufferWriter(config.getByteOrder());

		writer.writeInt(headerInfo.importPoolOffset);
		writer.writeInt(headerInfo.classPoolOffset);
		writer.writeInt(headerInfo.interfacePoolOffset);
		writer.writeInt(headerInfo.implementsPoolOffset);
		writer.writeInt(headerInfo.methodPoolOffset);
		writer.writeInt(headerInfo.stringPoolOffset);
		writer.writeInt(headerInfo.codePoolOffset);
		// Zero only on the call in step 20; inside makeFile fileData is already set when the
		// header is rebuilt.
		writer.writeInt(fileData == null ? 0 : fileData.length);
		writer.writeShort(headerInfo.importCount);
		// Libraries write -1 as the main index, while executables resolve main again on every
		// header build.
		if(config.getLinkMode() == LinkMode.EXE)
		{
			MethodResolution mainMethodResolution = resolveMainMethod();
			writer.writeShort(mainMethodResolution.getIndex());
			headerInfo.mainMethodIndex = mainMethodResolution.getIndex();
		}
		else
		{
			headerInfo.mainMethodIndex = -1;
			writer.writeShort(-1);
		}
		writer.writeShort(headerInfo.staticPrimitiveFieldCount);
		writer.writeShort(headerInfo.staticReferenceFieldCount);
		writer.writeShort(headerInfo.stringCount);
		writer.writeShort(headerInfo.classCount);
		writer.writeShort(clinitMethodCount);
		
		moduleSections.fileHeader = writer.getBytes();
	}
	
	/**
	 * The index and the pool position come from the same loop, so index n is the n-th UTF-8 entry
	 * written.
	 */
	private void makeStringPool() throws IOException
	{
		BufferWriter stringPoolWriter = new BufferWriter(config.getByteOrder());
		
		int number = 0;
		
		for(String str : strings)
		{
			stringIndexes.put(str, number++);
			stringPoolWriter.writeUtf8(str);
		}
		
		moduleSections.stringPool = stringPoolWriter.getBytes();
	}
	
	/**
	 * One 8-byte record per class in classes order: a field count byte, the superclass import
	 * byte, the superclass index, the method start and the implements start.
	 */
	private void makeClassPool() throws IOException
	{
		checkLimit(classes.length, 65534, "To many classes");
		
		BufferWriter classPoolWriter = new BufferWriter(config.getByteOrder());
		
		String className;
		ClassInfo classInfo;
		TypeInfo superTypeInfo;
		
		for(int i = 0;  i < classes.length; i++)
		{
			className = classes[i].getClassName();
			classInfo = getClassInfo(className);
			
			String superClassName = classes[i].getSuperClassName();
			superTypeInfo = new TypeInfo(superClassName, 1, -1, -1);
			if(superClassName != null)
			{
				superTypeInfo = getTypeInfo(superClassName);
			}
			classInfo.setSuperTypeInfo(superTypeInfo);
			
			final int fieldCount = classInfo.getInstanceFields().getFieldCount();
			checkLimit(fieldCount, 0xFF,
				"To many fields in instance of " + className); 
			
			// Stored in one byte, hence the 0xFF limit on instance fields checked just above.
			classPoolWriter.writeByte(fieldCount);
			classPoolWriter.writeByte(superTypeInfo.getImportIndexForModule());
			classPoolWriter.writeShort(superTypeInfo.getIndex());
			classPoolWriter.writeShort(classInfo.getMethodsStartIndex());
			classPoolWriter.writeShort(classInfo.getImplementsStartIndex());
		}
		
		moduleSections.classPool = classPoolWriter.getBytes();
	}
	
	/**
	 * Each interface stores only the 2-byte start of its implements run, in interfaces order.
	 */
	private void makeInterfacePool() throws IOException
	{
		checkLimit(interfaces.length, 65534, "To many interfaces");
		
		BufferWriter interfacePoolWriter = new BufferWriter(config.getByteOrder());
		
		for(int i = 0; i < interfaces.length; i++)
		{
			InterfaceInfo interfaceInfo = getInterfaceInfo(interfaces[i].getClassName());
			interfacePoolWriter.writeShort(interfaceInfo.getImplementsStartIndex());
		}
		
		moduleSections.interfacePool = interfacePoolWriter.getBytes();
	}
	
	/**
	 * One 12-byte record per method in index order, after checks that stack size, locals and
	 * argument slots each fit in a byte.
	 */
	private void makeMethodPool() throws IOException
	{
		checkLimit(methodInfos.length, 65534, "To many Methods");
		
		BufferWriter methodPoolWriter = new BufferWriter(config.getByteOrder());
		
		for(int i = 0; i < methodInfos.length; i++)
		{
			MethodInfo methodInfo = methodInfos[i];
			Method method = methodInfo.getMethod();
			String className = methodInfo.getClassFile().getClassName();		
			
			String methodIdString = className + "#" + method.getSignature();
			
			checkLimit(methodInfo.getMaxStack(), 0xFF, "To large stack in method " + methodIdString);
			checkLimit(methodInfo.getMaxLocals(), 0xFF, "To much local variables in method " + methodIdString);
			checkLimit(methodInfo.getArgsFieldCount(), 0xFF, "To many method arguments " + methodIdString);
			
			// Native and bytecode methods both write 4 bytes here, which keeps every record 12
			// bytes long.
			if(methodInfo.isNative())
			{
				NativeMethodId nativeMethodId = methodInfo.getNativeMethodId();
				methodPoolWriter.writeShort(nativeMethodId.getImportIndexForModule());
				methodPoolWriter.writeShort(nativeMethodId.nativeId);
			}
			else
			{
				// The stored offset is relative to the file start: the offset inside the code pool
				// plus the position of the code pool.
				final int codeOffset = methodInfo.getCodeOffset() + headerInfo.codePoolOffset;
				methodPoolWriter.writeInt(codeOffset);
			}

			// Static methods store a class index, or -1 when flag bit 4 is set, while other
			// methods store the signature hash that ensureSignatureHashsOk checked for collisions.
			if(methodInfo.isStatic())
			{
				int classInfoIndex = -1;
				
				if((methodInfo.getFlags() & 4) == 0)
				{
					classInfoIndex = getClassInfo(className).getIndex();
				}
				methodPoolWriter.writeShort(classInfoIndex);
			}
			else
			{
				int signatureHash = signatureHash(method.getSignature());
				methodPoolWriter.writeShort(signatureHash);
			}
			methodPoolWriter.writeShort(methodInfo.getIndex());
			methodPoolWriter.writeByte(methodInfo.getMaxStack());		
			methodPoolWriter.writeByte(methodInfo.getMaxLocals());
			methodPoolWriter.writeByte(methodInfo.getArgsFieldCount());
			methodPoolWriter.writeByte(methodInfo.getFlags());
		}
		
		moduleSections.methodPool = methodPoolWriter.getBytes();
	}
	
	/**
	 * One 4-byte record per entry: the import byte, a hasNext byte of 1 or 0, and the type index.
	 */
	private void makeImplementsPool() throws IOException
	{
		checkLimit(implementsInfos.size(), 65535, "To many implementented interfaces");
		
		BufferWriter implementsPoolWriter = new BufferWriter(config.getByteOrder());
		
		int size = implementsInfos.size();
		for(int i = 0; i < size; i++)
		{
			ImplementsInfo implementsInfo = implementsInfos.get(i);
			
			implementsPoolWriter.writeByte(implementsInfo.getTypeInfo().getImportIndexForModule());
			implementsPoolWriter.writeByte(implementsInfo.hasNext() ? 1 : 0);
			implementsPoolWriter.writeShort(implementsInfo.getTypeInfo().getIndex());
		}
		
		moduleSections.implementsPool = implementsPoolWriter.getBytes();
	}
	
	/**
	 * For each bytecode method this writes padding, then its exception table, then its code, so
	 * that every code start is aligned to the configured code alignment.
	 */
	private void makeCodePool() throws IOException
	{
		BufferWriter codePoolWriter = new BufferWriter(config.getByteOrder());
		
		for(int i = 0; i < methodInfos.length; i++)
		{
			MethodInfo methodInfo = methodInfos[i];
			Method method = methodInfo.getMethod();
			
			if(method.hasAccessFlag(AccessFlags.ACC_NATIVE))
			{
				continue;
			}
			
			BufferWriter excpetionTableBuffer = new BufferWriter(config.getByteOrder());
			ExceptionInfo[] exceptionInfo = methodInfo.getExceptionInfos();			
			if(exceptionInfo != null)
			{			
				int count = exceptionInfo.length;
				// Entries are written in reverse order, so the entry directly before the code is
				// the first one in the method's exception table, and the entry farthest from the
				// code is the only one with a 0 flag.
				for(int n = (count - 1); n >= 0; n--)
				{
					ExceptionInfo ei = exceptionInfo[n];
					TypeInfo exceptionTypeInfo = ei.getTypeInfo();
					excpetionTableBuffer.writeShort(ei.getStartPc());
					excpetionTableBuffer.writeShort(ei.getEndPc());
					excpetionTableBuffer.writeShort(ei.getHandlerPc());
					excpetionTableBuffer.writeShort(exceptionTypeInfo.getIndex());
					excpetionTableBuffer.writeByte(exceptionTypeInfo.getImportIndexForModule());
					//Das freie Byte wird als Has-Next-Flag genutzt
					excpetionTableBuffer.writeByte(n == (count - 1) ? 0 : 1);			
				}
			}
			
			byte[] excpetionTableBytes = excpetionTableBuffer.getBytes();
			byte[] moduleCode = methodInfo.getCode();
			
			int pos = codePoolWriter.size();
			int codeAlignment = config.getCodeAlign();
			
			// The padding aligns the end of the table, which is where the code begins. For
			// example, with size 5, a 10-byte table and alignment 4, (5 + 10) % 4 = 3, so 1 zero
			// byte is written, the table fills 6 to 16 and the code starts at 16.
			if(((codePoolWriter.size() + excpetionTableBytes.length) % codeAlignment) != 0)
			{
				int alignmentCount = codeAlignment - ((codePoolWriter.size() + excpetionTableBytes.length) % codeAlignment);
				
				for(int n = 0; n < alignmentCount; n++)
				{
					codePoolWriter.writeByte(0);
				}
			}
			
			codePoolWriter.write(excpetionTableBytes);
			// The offset points at the first code byte, right after the table, and is relative to
			// the start of the code pool.
			methodInfo.setCodeOffset(codePoolWriter.size());
			codePoolWriter.write(moduleCode);
			
			// The size counts the padding and the exception table as well as the code.
			methodInfo.setSizeInModule(codePoolWriter.size() - pos);
		}
		
		moduleSections.codePool = codePoolWriter.getBytes();
		
		checkLimit(moduleSections.codePool.length, Integer.MAX_VALUE, "To large code segment");
	}
	
	/**
	 * Each import takes a fixed 16-byte slot. UTF-8 bytes beyond 16 are dropped and shorter names
	 * are padded with zeros, so a 4-byte name is followed by 12 zeros.
	 */
	private void makeImportPool() throws IOException
	{
		BufferWriter writer = new BufferWriter(config.getByteOrder());
		
		for(int i = 0; i < imports.length; i++)
		{
			byte[] buffer = imports[i].getModuleName().getBytes("UTF-8");
			
			int w = 0;
			for(; w < buffer.length && w < 16; w++)
			{
				writer.writeByte(buffer[w]);
			}
			for(; w < 16; w++)
			{
				writer.writeByte(0);
			}
		}
		
		moduleSections.importPool = writer.getBytes();
	}
	
	
	/**
	 * The header goes first at offset 0 and each pool follows at a 4-byte boundary in a fixed
	 * order. The offsets are recorded and the header is rebuilt and copied over the start of the
	 * image.
	 */
	private void makeFile() throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		writeSegment(output, moduleSections.fileHeader);
		headerInfo.importPoolOffset = writeSegment(output, moduleSections.importPool);
		headerInfo.classPoolOffset = writeSegment(output, moduleSections.classPool);
		headerInfo.interfacePoolOffset = writeSegment(output, moduleSections.interfacePool);
		headerInfo.implementsPoolOffset = writeSegment(output, moduleSections.implementsPool);
		headerInfo.methodPoolOffset = writeSegment(output, moduleSections.methodPool);
		headerInfo.stringPoolOffset = writeSegment(output, moduleSections.stringPool);
		headerInfo.codePoolOffset = writeSegment(output, moduleSections.codePool);
		
		fileData = output.toByteArray();
		
		completeHeaderInfo();
		makeFileHeader();
		// The header size is fixed, so this copy replaces the earlier header bytes exactly without
		// moving any segment.
		System.arraycopy(moduleSections.fileHeader, 0, fileData, 0, moduleSections.fileHeader.length);		
	}
	
	/**
	 * Each bytecode method is translated by a CodeTranslator that is given this linker; native
	 * methods have no code and are skipped.
	 */
	private void convertCodesAndExceptions() throws Exception
	{
		CodeTranslator codeTranslator;
		
		for(MethodInfo methodInfo : methodInfos)
		{
			if(methodInfo.getMethod().hasAccessFlag(AccessFlags.ACC_NATIVE))
			{
				continue;
			}
			
			codeTranslator = new CodeTranslator(this, methodInfo);
			codeTranslator.translate();
		}
	}

	private int writeSegment(ByteArrayOutputStream output, byte[] segment) throws IOException
	{
		int offset;
		
		// Pads with zeros to the next multiple of 4. For example, a 46-byte header is followed by
		// 2 zero bytes, so the import pool starts at 48.
		while(output.size() % 4 != 0)
		{
			output.write(0);
		}
		
		offset = output.size();
		output.write(segment);
		
		return offset;
	}
	
	/**
	 * Writes the image from the last makeFile, so link must have finished before this is called.
	 */
	public void save(String filename) throws IOException
	{
		FileOutputStream output = new FileOutputStream(filename);
		try
		{
			output.write(fileData);
		}
		finally
		{
			output.close();
		}
	}
	
	public boolean isLinked()
	{
		return fileData != null;
	}
	
	/**
	 * Always throws a LinkerException with the formatted message, so no call to it ever returns
	 * normally.
	 */
	public static void error(String format, Object... args)
	{
		throw new LinkerException(String.format(format, args));
	}

}
