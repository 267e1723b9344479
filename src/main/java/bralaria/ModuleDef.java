/*
 * Builds and reads a module definition, a DefFile tree of named sections describing one linked
 * module. The Linker constructor copies the linker's header, class, interface, implements, method,
 * static field, string and imported native tables into arrays and maps under fixed keys. The
 * stream and file constructors fill the same tree from saved text instead. The lookup methods then
 * scan those sections by name or position to resolve classes, methods, fields and native ids, as
 * ModuleDependencies does for the definitions it loads. Every lookup depends on the key names
 * written by the first constructor.
 */
package bralaria;

import bralaria.javaClass.Attributes;
import bralaria.javaClass.ClassFile;
import bralaria.javaClass.FieldDescriptor;
import bralaria.javaClass.Interfaces;
import bralaria.javaClass.Method;
import bralaria.javaClass.attribute.CodeAttribute;
import bralaria.javaClass.attribute.LineNumberTableAttribute;
import bralaria.javaClass.attribute.LocalVariableTableAttribute;
import bralaria.javaClass.attribute.SourceFileAttribute;
import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefFile;
import bralaria.utils.def.DefMap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class ModuleDef extends DefFile {
    /**
     * Reads offsets, counts and indexes as the linker holds them now, so it reflects the linker's
     * state at the moment of construction.
     */
    public ModuleDef(Linker linker) {
        this.add("name", linker.getConfig().getModuleName());

		// The import array is added even when the linker has no imports, so readers such as
		// getImports and ModuleDependencies.resolve always find an "import" key, possibly empty.
		ModuleDef[] imports = linker.getDependencies().getImports();
		DefArray array = new DefArray();
		add("import", array);
		if (imports != null) {
			for (int i = 0; i < imports.length; i++)
				array.add(imports[i].getModuleName());
		}
		
        HeaderInfo moduleHeader = linker.getHeaderInfo();
        DefMap header = new DefMap();
        this.add("header", header);
        // Each header value is copied under a key matching its field name, except the code pool
        // length below.
        header.add("importPoolOffset", moduleHeader.importPoolOffset);
        header.add("importCount", moduleHeader.importCount);
        header.add("classPoolOffset", moduleHeader.classPoolOffset);
        header.add("interfacePoolOffset", moduleHeader.interfacePoolOffset);
        header.add("implementsPoolOffset", moduleHeader.implementsPoolOffset);
        header.add("methodPoolOffset", moduleHeader.methodPoolOffset);
        header.add("codePoolOffset", moduleHeader.codePoolOffset);
        header.add("stringPoolOffset", moduleHeader.stringPoolOffset);
        header.add("mainMethodIndex", moduleHeader.mainMethodIndex);
        header.add("staticPrimitiveFieldCount", moduleHeader.staticPrimitiveFieldCount);
        header.add("staticReferenceFieldCount", moduleHeader.staticReferenceFieldCount);
        header.add("classCount", moduleHeader.classCount);
        header.add("interfaceCount", moduleHeader.interfaceCount);
        header.add("implementsCount", moduleHeader.implementsCount);
        header.add("methodCount", moduleHeader.methodCount);
        // Stored under "codePoolSize" although the header field is codePoolLength; readers must
        // use this key.
        header.add("codePoolSize", moduleHeader.codePoolLength);
        header.add("stringCount", moduleHeader.stringCount);

        ClassInfo[] classInfo = linker.getClassInfos();
        DefArray classes = new DefArray();
        this.add("classes", classes);
        
        // One map per class, in the order the linker returns them; findClassDef and getClassDef
        // search this array.
        for (int i = 0; i < classInfo.length; i++) {
        	ClassInfo ci = classInfo[i];
            ClassFile cf = ci.getClassFile();
            TypeInfo superClassInfo = ci.getSuperTypeInfo();
            DefMap m = new DefMap();
            String superName = cf.getSuperClassName();
        	classes.add(m);
        	m.add("index", ci.getIndex());
            m.add("name", ci.getClassFile().getClassName());
            m.add("interfaceCount", ci.getInterfaceCount());
            // The super type is recorded twice: as linked positions (index and import index) from
            // its TypeInfo, and as the plain superName from the class file.
            m.add("superIndex", superClassInfo.getIndex());
            m.add("superImportIndex", superClassInfo.getImportIndex());
            m.add("implementsStart", ci.getImplementsStartIndex());
            m.add("methodCount", ci.getMethodCount());
            m.add("methodStart", ci.getMethodsStartIndex());
            m.add("superName", superName);
            m.add("instanceFieldCount", ci.getInstanceFields().getFieldCount());
            m.add("flags", cf.getAccessFlags());
            
            // srcFile is written only when the class file carries a SourceFile attribute, so
            // readers must allow the key to be missing.
            SourceFileAttribute sf = cf.getAttributes().getFirst(SourceFileAttribute.class);
            if (sf != null) {
                m.add("srcFile", sf.getSourceFile());
            }
            
            // Interface entries are copied from the class file in declaration order; getInterfaces
            // hands this array back.
            DefArray implementsArray = new DefArray();
            Interfaces interfaces = ci.getClassFile().getInterfaces();
            int interfaceCount = interfaces.size();
            for (int j = 0; j < interfaceCount; j++)
            	implementsArray.add(interfaces.get(j));
            m.add("implements", implementsArray);

            // Each field entry keeps its own className, which getInstanceFields uses to rebuild
            // FieldEntry objects, and its descriptor as a string so lookups compare it with
            // FieldDescriptor.toString().
            DefArray instanceFields = new DefArray();
            for (FieldList.FieldEntry fe : ci.getInstanceFields()) {
            	DefMap field = new DefMap();
            	field.add("index", fe.getIndex());
            	field.add("name", fe.getName());
            	field.add("descriptor", fe.getDescriptor().toString());
            	field.add("className", fe.getClassName());
            	instanceFields.add(field);
            }
            m.add("instanceFields", instanceFields);
        }
        
        // Interface maps mirror class maps but list super-interfaces under "extends", which
        // getSuperInterfaces returns.
        InterfaceInfo[] intInfo = linker.getInterfaceInfos();        
        DefArray interfaces = new DefArray();
        this.add("interfaces", interfaces);
        for (int i = 0; i < intInfo.length; i++) {
        	InterfaceInfo ii = intInfo[i];
            DefMap m = new DefMap();
            interfaces.add(m);
        	m.add("index", ii.getIndex());
            m.add("name", ii.getClassFile().getClassName());
            m.add("superCount", ii.getSuperInterfaceCount());
            m.add("implementsStart", ii.getImplementsStartIndex());
            m.add("flags", ii.getClassFile().getAccessFlags());
            
            DefArray superInterfaceArray = new DefArray();
            Interfaces superInterfaces = ii.getClassFile().getInterfaces();
            int superInterfaceCount = superInterfaces.size();
            for (int j = 0; j < superInterfaceCount; j++)
            	superInterfaceArray.add(superInterfaces.get(j));
            m.add("extends", superInterfaceArray);
        }
        
        // Each implements record stores the target type's index, name, type id and import index,
        // plus its hasNext flag under "next".
        ImplementsInfo[] implementsInfos = linker.getImplementsInfos(); 
        DefArray implementsList = new DefArray();
        add("implements", implementsList);
        for (int i = 0; i < implementsInfos.length; i++) {
        	ImplementsInfo imp = implementsInfos[i];
            DefMap m = new DefMap();
            implementsList.add(m);
        	m.add("index", imp.getIndex());
        	m.add("interfaceIndex", imp.getTypeInfo().getIndex());
            m.add("interfaceName", imp.getTypeInfo().getName());
            m.add("typeId", imp.getTypeInfo().getTypeId());
            m.add("importIndex", imp.getTypeInfo().getImportIndex());
            m.add("next", imp.hasNext);
        }

        // Method maps carry both linked layout data (code offset and length, stack and locals) and
        // debug tables; findMethodDef matches on definedIn plus signature.
        MethodInfo[] methodInfo = linker.getMethodInfos();        
        DefArray methods = new DefArray();
        this.add("methods", methods);
        for (int i = 0; i < methodInfo.length; i++) {
        	MethodInfo mi = methodInfo[i];
            Method m = mi.getMethod();
            DefMap mm = new DefMap();
            methods.add(mm);
        	mm.add("index", mi.getIndex());
            mm.add("signature", mi.getMethod().getSignature());
            mm.add("definedIn", mi.getClassFile().getClassName());
            // The hash is computed from the same signature string stored beside it, via
            // Linker.signatureHash.
            mm.add("signatureHash", Linker.signatureHash(mi.getMethod().getSignature()));
            mm.add("maxStack", mi.getMaxStack());
            mm.add("maxLocals", mi.getMaxLocals());
            mm.add("exceptionCount", mi.getExceptionCount());
            mm.add("argsFieldCount", mi.getArgsFieldCount());
            mm.add("flags", mi.getFlags());
            mm.add("codeLength", mi.getCodeLength());
            mm.add("codeOffset", mi.getCodeOffset());
            // resolveFromMethodMap reads these two values back, defaulting each to -1 when absent.
            mm.add("getter1For", mi.getGetter1For());
            mm.add("getter2For", mi.getGetter2For());
            // Native methods get a nativeId sub-map instead of debug tables; resolveFromMethodMap
            // detects them by the presence of that key.
            if (mi.isNative()) {
            	NativeMethodId nativeId = mi.getNativeMethodId();
            	DefMap nativeMap = new DefMap();
            	nativeMap.add("importIndex", new Integer(nativeId.importIndex));
            	nativeMap.add("nativeId", new Integer(nativeId.nativeId));
            	mm.add("nativeId", nativeMap);
            } else {
            	// The Code attribute is dereferenced directly, so every non-native method reaching
            	// this branch is expected to have one.
            	CodeAttribute codeAttr = m.getAttributes().getFirst(CodeAttribute.class);
                Attributes attributes = codeAttr.getAttributes();
                LocalVariableTableAttribute localVarAttr = attributes.getFirst(LocalVariableTableAttribute.class);
                if (localVarAttr != null) {
                	DefArray vars = new DefArray();
                	int len = localVarAttr.length();
                	for (int j = 0; j < len; j++) {
                		DefMap var = new DefMap();
                		LocalVariableTableAttribute.LocalVariableTableEntry lvte = localVarAttr.getAt(j);
                		// Only the start pc goes through translatePC into linked code positions;
                		// the length is copied unchanged.
                		var.add("startPC", mi.translatePC(lvte.getStartPc()));
                		var.add("length", lvte.getLength());
                		var.add("name", lvte.getName());
                		var.add("descriptor", lvte.getDescriptor());
                		var.add("index", lvte.getIndex());
                		vars.add(var);
                	}
                	mm.add("localVars", vars);
                }
            	LineNumberTableAttribute lineNumberAttr = attributes.getFirst(LineNumberTableAttribute.class);
                if (lineNumberAttr != null) {
                	DefMap lines = new DefMap();
                	int len = lineNumberAttr.length();
                	for (int j = 0; j < len; j++) {
                		LineNumberTableAttribute.LineNumberTableEntry entry = lineNumberAttr.getAt(j);
                		// Keys are translated pcs and values are source line numbers.
                		lines.add(mi.translatePC(entry.getStartPc()), entry.getLineNumber());
                	}
                	mm.add("pcToLine", lines);
                }
                // pcMap is a flat array of pairs read two at a time, e.g. {0,0,3,5} yields 0→0 and
                // 3→5; when it is null an empty map is still written.
                DefMap pcTranslation = new DefMap();
                int[] pcMap = mi.getPCMap();
                if (pcMap != null) {
                	for (int j = 0; j < pcMap.length; j+=2) {
                		pcTranslation.add(pcMap[j], pcMap[j + 1]);
                	}
                }
            	mm.add("pcTranslation", pcTranslation);
            }
        }
        
        // Abstract method entries carry no index, so resolveFromAbstractMethodMap builds its
        // resolution without one.
        AbstractMethodInfo[] abstractMethodInfo = linker.getAbstractMethodInfos();
        DefArray abstractMethods = new DefArray();
        add("abstractMethods", abstractMethods);
        for (int i = 0; i < abstractMethodInfo.length; i++) {
        	AbstractMethodInfo ami = abstractMethodInfo[i];
        	DefMap m = new DefMap();
        	abstractMethods.add(m);
        	m.add("signature", ami.getMethod().getSignature());
        	m.add("definedIn", ami.getClassFile().getClassName());
        	m.add("flags", ami.getFlags());
        }

        // Interface method entries likewise carry no index; resolveFromInterfaceMethodMap passes
        // -1 in its place.
        InterfaceMethodInfo[] interfaceMethodInfo = linker.getInterfaceMethodInfos();
        DefArray interfaceMethods = new DefArray();
        add("interfaceMethods", interfaceMethods);
        for (int i = 0; i < interfaceMethodInfo.length; i++) {
        	InterfaceMethodInfo imi = interfaceMethodInfo[i];
        	DefMap m = new DefMap();
        	interfaceMethods.add(m);
        	m.add("signature", imi.getMethod().getSignature());
        	m.add("definedIn", imi.getClassFile().getClassName());
        	m.add("flags", imi.getFlags());
        }
        
        // Static fields are split into primitive and reference sections, matching how
        // resolveStaticField picks its section from the descriptor.
        DefArray staticFields = new DefArray();
        add("staticPrimitiveFields", staticFields);
        for (FieldList.FieldEntry sfie : linker.getStaticPrimitiveFields()) {
        	DefMap m = new DefMap();
        	m.add("index", sfie.getIndex());
        	m.add("name", sfie.getName());
        	m.add("descriptor", sfie.getDescriptor().toString());
        	m.add("definedIn", sfie.getClassName());
        	staticFields.add(m);
        }

        // The variable is reused for the second section; the first array is already attached under
        // its own key.
        staticFields = new DefArray();
        add("staticReferenceFields", staticFields);
        for (FieldList.FieldEntry sfie : linker.getStaticReferenceFields()) {
        	DefMap m = new DefMap();
        	m.add("index", sfie.getIndex());
        	m.add("name", sfie.getName());
        	m.add("descriptor", sfie.getDescriptor().toString());
        	m.add("definedIn", sfie.getClassName());
        	staticFields.add(m);
        }
        
        // Iteration follows HashMap key order, so entries are not sorted by index; each entry's
        // stored index is what identifies it.
        HashMap<String, Integer> stringIndexes = linker.getStringIndexes();
        DefArray strings = new DefArray();
        add("strings", strings);
        Iterator<String> it = stringIndexes.keySet().iterator();
        while (it.hasNext()) {
        	DefMap m = new DefMap();
        	strings.add(m);
        	String s = it.next();
        	m.add("index", stringIndexes.get(s));
        	m.add("string", s);
        }

        // Imported natives keep only class name, signature and native id; no import index is
        // stored, which is why getImportedNativeMethodId returns -1 for it.
        DefArray importedNativeMethods = new DefArray();
    	for (NativeMethodInfo nmi : linker.getImportedNativeMethods()) {
    		DefMap nativeInfo = new DefMap();
    		nativeInfo.add("className", nmi.classFile.getClassName());
    		nativeInfo.add("methodSignature", nmi.method.getSignature());
    		nativeInfo.add("nativeId", new Integer(nmi.nativeMethodId.nativeId));
    		importedNativeMethods.add(nativeInfo);
		}
    	add("importedNativeMethods", importedNativeMethods);
    }

    /**
     * Returns the module names listed under "import".
     */
    public String[] getImports() {
    	return getArray("import").toStringArray();
    }
    
    /**
     * Loads a saved definition; no keys are checked here, so a missing section only surfaces later
     * as an exception from the lookup that needs it.
     */
    public ModuleDef(String defFileName) throws Exception {
        this.load(defFileName);
    }

    public ModuleDef(InputStream in) throws Exception {
        this.load(in);
    }

    /**
     * Throws when the definition has no "name" entry instead of returning null.
     */
    public String getModuleName() {
        if (!this.containsKey("name"))
            throw new RuntimeException("Module name not found");
        return this.getStr("name");
    }

    /**
     * Linear scan returning the first class map whose name matches, or null; throws if the classes
     * section is absent.
     */
    public DefMap findClassDef(String className) {
        DefArray classes = this.getArray("classes");
        if (classes == null)
            throw new RuntimeException("Entry classes not found");

        for (int i = 0; i < classes.size(); i++) {
            DefMap clazz = classes.getMap(i);
            String name = clazz.getStr("name");
            if (name.equals(className))
                return clazz;
        }
        return null;
    }

    /**
     * Looks up by array position, not by the stored "index" value, and rejects positions outside
     * the array.
     */
    public DefMap getClassDef(int index) {
        DefArray classes = this.getArray("classes");
        if (classes == null)
            throw new RuntimeException("Entry classes not found");

        if (index < 0 || index >= classes.size())
        	throw new IllegalArgumentException("Invalid class index");
        return (DefMap) classes.get(index);
    }

    /**
     * Same scan as findClassDef, over the interfaces section.
     */
    public DefMap findInterfaceDef(String interfaceName) {
        DefArray interfaces = this.getArray("interfaces");
        if (interfaces == null)
            throw new RuntimeException("Entry interfaces not found");

        for (int i = 0; i < interfaces.size(); i++) {
            DefMap ifc = interfaces.getMap(i);
            String name = ifc.getStr("name");
            if (name.equals(interfaceName))
                return ifc;
        }
        return null;
    }

    /**
     * Shared by the method, abstract method and interface method finders; a map matches only when
     * both definedIn and signature are equal, and the first match wins.
     */
    private DefMap findMethodDef(DefArray methods, String className, String methodSignature) {
        int len = methods.size();
        for (int i = 0; i < len; i++) {
            DefMap mi = methods.getMap(i);
            if (mi.getStr("definedIn").equals(className) && mi.getStr("signature").equals(methodSignature))
                return mi;
        }
        return null;
    }

    public DefMap findMethodDef(String className, String methodSignature) {
        DefArray methods = this.getArray("methods");
        if (methods == null)
            throw new RuntimeException("methods not defined in module definition");
        return findMethodDef(methods, className, methodSignature);
    }

    /**
     * Position-based like getClassDef, with the same bounds check.
     */
    public DefMap getMethodDef(int methodIndex) {
        DefArray methods = this.getArray("methods");
        if (methods == null)
            throw new RuntimeException("Entry methods not found");

        if (methodIndex < 0 || methodIndex >= methods.size())
        	throw new IllegalArgumentException("Invalid method index");
        return (DefMap) methods.get(methodIndex);
    }

    public DefMap findAbstractMethodDef(String className, String methodSignature) {
        DefArray methods = this.getArray("abstractMethods");
        if (methods == null)
            throw new RuntimeException("abstractMethods not defined in module definition");
        return findMethodDef(methods, className, methodSignature);
    }

    public DefMap findInterfaceMethodDef(String className, String methodSignature) {
        DefArray methods = this.getArray("interfaceMethods");
        if (methods == null)
            throw new RuntimeException("interfaceMethods not defined in module definition");
        return findMethodDef(methods, className, methodSignature);
    }

    public boolean containsClass(String className) {
        return findClassDef(className) != null;
    }

    public boolean containsInterface(String className) {
        return findInterfaceDef(className) != null;
    }

    /**
     * Picks the section from the descriptor, then requires class, name and descriptor string to
     * all match; e.g. an int field is looked up in staticPrimitiveFields. Returns the stored
     * index, or -1 when nothing matches.
     */
    public int resolveStaticField(String className, String name, FieldDescriptor desc) {
    	DefArray staticFields;
    	if (desc.isPrimitiveField()) {
    		staticFields = getArray("staticPrimitiveFields");
    		if (staticFields == null)
    			throw new RuntimeException("staticPrimitiveFields not defined in module definition");
    	} else {
    		staticFields = getArray("staticReferenceFields");
    		if (staticFields == null)
    			throw new RuntimeException("staticReferenceFields not defined in module definition");
    	}
    	for (int i = 0; i < staticFields.size(); i++) {
	    	DefMap sfmap = staticFields.getMap(i);
	        String definedIn = sfmap.getStr("definedIn");
	        String fieldName = sfmap.getStr("name");
	        String descriptor = sfmap.getStr("descriptor");
	        if (definedIn.equals(className) && fieldName.equals(name) && descriptor.equals(desc.toString()))
	        	return sfmap.getInt("index");
    	}
    	return -1;
    }

    /**
     * Returns -1 for an unknown class rather than throwing, but throws if the class map lacks
     * instanceFields.
     */
    public int resolveInstanceField(String className, String name, FieldDescriptor desc) {
    	DefMap classDef = findClassDef(className);
    	if (classDef == null)
    		return -1;
    	DefArray instanceFields = classDef.getArray("instanceFields");
    	if (instanceFields == null)
    		throw new RuntimeException("Array instanceFields not found");
    	// Scans from the last entry backwards, so when two entries share name and descriptor the
    	// later one's index is returned; the entry's className is not compared.
    	for (int i = instanceFields.size() - 1; i >= 0; i--) {
	    	DefMap ifmap = instanceFields.getMap(i);
	        String fieldName = ifmap.getStr("name");
	        String descriptor = ifmap.getStr("descriptor");
	        if (fieldName.equals(name) && descriptor.equals(desc.toString()))
	        	return ifmap.getInt("index");
    	}
    	return -1;
    }

    /**
     * Rebuilds a FieldList from the stored entries in order; the stored index values are not
     * passed to the new entries. Returns null for an unknown class.
     */
    public FieldList getInstanceFields(String className) {
    	DefMap classDef = findClassDef(className);
    	if (classDef == null)
    		return null; 
    	FieldList fl = new FieldList();
    	DefArray fields = classDef.getArray("instanceFields");
    	int len = fields.size();
    	for (int i = 0; i < len; i++) {
    		DefMap entry = fields.getMap(i);
    		String name = entry.getStr("name");
    		String cn = entry.getStr("className");
    		String desc = entry.getStr("descriptor");
    		fl.add(new FieldList.FieldEntry(cn, name, desc));
    	}
    	return fl;
    }

    /**
     * Returns the class's "implements" array, or null when the class is not defined here.
     */
    public DefArray getInterfaces(String className) {
    	DefMap classDef = findClassDef(className);
    	if (classDef != null)
    		return classDef.getArray("implements");
    	else
    		return null;
    }

    /**
     * Returns the interface's "extends" array, or null when the interface is not defined here.
     */
    public DefArray getSuperInterfaces(String className) {
    	DefMap interfaceDef = findInterfaceDef(className);
    	if (interfaceDef != null)
    		return interfaceDef.getArray("extends");
    	else
    		return null;
    }

    /**
     * Returns null both when the section is missing and when no entry matches; the import index is
     * -1 because none is stored for imported natives.
     */
    public NativeMethodId getImportedNativeMethodId(String className, String methodSignature) {
    	DefArray importedNativeMethods = this.getArray("importedNativeMethods");
		if (importedNativeMethods == null)
			return null;
		int len = importedNativeMethods.size();
		for (int j = 0; j < len; j++) {
			DefMap nmi = importedNativeMethods.getMap(j);
			if (nmi.getStr("className").equals(className) && nmi.getStr("methodSignature").equals(methodSignature)) {
				int nativeId = nmi.getInt("nativeId");
				return new NativeMethodId(-1, nativeId);
			}
		}
		return null;
    }

    /**
     * Reads the nativeId sub-map written for native methods in the Linker constructor.
     */
    public static NativeMethodId nativeMethodIdFromMap(DefMap map) {
    	return new NativeMethodId(map.getInt("importIndex"), map.getInt("nativeId"));
    }

    /**
     * Combines the method map with the flags of its declaring class, found through definedIn; that
     * class must be defined in this module, since its map is dereferenced without a check.
     */
    public MethodResolution resolveFromMethodMap(DefMap map, int importIndex) {    	
    	DefMap cd = findClassDef(map.getStr("definedIn"));
    	
    	MethodResolution mres = new MethodResolution(map.getStr("definedIn"), map.getStr("signature"), importIndex, 
    			map.getInt("index"), map.getInt("flags"), cd.getInt("flags"));

    	if (map.containsKey("nativeId"))
    		mres.setNativeMethodId(nativeMethodIdFromMap(map.getMap("nativeId")));

    	mres.setGetterInfo(map.getInt("getter1For", -1), map.getInt("getter2For", -1));
    	return mres;
    }

    /**
     * Same as resolveFromMethodMap but with no method index, native id or getter info.
     */
    public MethodResolution resolveFromAbstractMethodMap(DefMap map, int importIndex) {
    	DefMap cd = findClassDef(map.getStr("definedIn"));

    	return new MethodResolution(map.getStr("definedIn"), map.getStr("signature"), importIndex,
    			map.getInt("flags"), cd.getInt("flags"));
    }

    /**
     * Takes the owner's flags from the interfaces section rather than the classes section and uses
     * -1 as the method index.
     */
    public MethodResolution resolveFromInterfaceMethodMap(DefMap map, int importIndex) {
    	DefMap id = findInterfaceDef(map.getStr("definedIn"));
    	
    	return new MethodResolution(map.getStr("definedIn"), map.getStr("signature"), importIndex, -1,
    			map.getInt("flags"), id.getInt("flags"));
    }
}
