/*
 * Collects the module definitions a module depends on, keyed by module name. resolve loads each
 * name's .def file through the class loader's findResource and recurses into that definition's
 * import list, skipping names already in the map. After resolution, the direct imports array is
 * filled from the map in import-list order. add merges another instance's map without overwriting
 * existing entries, and iteration, names and moduleDefs expose live views of that map.
 */
package bralaria;

import bralaria.utils.def.DefArray;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ModuleDependencies implements Iterable<ModuleDef> {
	/**
	 * Only the direct imports; stays null unless a constructor sets it.
	 */
	private ModuleDef[] imports;
	private HashMap<String, ModuleDef> dependencies;
	private String moduleName;

	public ModuleDependencies(String moduleName) {
		dependencies = new HashMap<String, ModuleDef>();
		this.moduleName = moduleName;
	}

	/**
	 * A null import list or loader leaves the map empty and imports null.
	 */
	public ModuleDependencies(String moduleName, String[] imports, URLClassLoader urlClassLoader) throws Exception {
		dependencies = new HashMap<String, ModuleDef>();
		this.moduleName = moduleName;
		if (imports == null || urlClassLoader == null)
			return;
		for (int i = 0; i < imports.length; i++) {
			resolve(imports[i], urlClassLoader);
		}
		setImports(imports);
	}

	/**
	 * Loads the named module itself, then takes its direct imports from its own "import" entry;
	 * resolve has already put it into the map.
	 */
	public ModuleDependencies(String moduleName, URLClassLoader urlClassLoader) throws Exception {
		dependencies = new HashMap<String, ModuleDef>();
		this.moduleName = moduleName;
		if (urlClassLoader == null || moduleName == null)
			return;
		resolve(moduleName, urlClassLoader);
		setImports(dependencies.get(moduleName).getArray("import").toStringArray());
	}

	private void setImports(String[] imports) {
		if (imports != null) {
			this.imports = new ModuleDef[imports.length];
			for (int i = 0; i < imports.length; i++) {
				this.imports[i] = dependencies.get(imports[i]);
			}
		}
	}

	public String getModuleName() {
		return moduleName;
	}

	public ModuleDef getDependency(String moduleName) {
		return dependencies.get(moduleName);
	}

	public ModuleDef[] getImports() {
		return imports;
	}

	/**
	 * Existing entries win: a name already present keeps its current definition.
	 */
	public void add(ModuleDependencies deps) {
		Set<String> keys = deps.dependencies.keySet();
		for (String k : keys)
			if (!dependencies.containsKey(k))
				dependencies.put(k, deps.dependencies.get(k));
	}

	/**
	 * The definition is stored before its imports are resolved, so a cycle such as A importing B
	 * importing A stops when A is found already present. The stream is closed even if parsing
	 * throws.
	 */
	private void resolve(String moduleName, URLClassLoader urlClassLoader) throws Exception {
		if (!dependencies.containsKey(moduleName)) {
			String fileName = moduleName + ".def";
			URL resource = urlClassLoader.findResource(fileName);
			if (resource == null)
				throw new RuntimeException("Module " + fileName + " not found");
			ModuleDef moduleDef;
			InputStream is = null;
			try {
				is = resource.openStream();
				moduleDef = new ModuleDef(is);
			} finally {
				if (is != null) is.close();
			}
			dependencies.put(moduleName, moduleDef);
			DefArray depArray = moduleDef.getArray("import");
			for (int i = 0; i < depArray.size(); i++)
				resolve(depArray.getStr(i), urlClassLoader);
		}
	}
	
	@Override
	public Iterator<ModuleDef> iterator() {
		return dependencies.values().iterator();
	}

	public Set<String> names() {
		return dependencies.keySet();
	}

	public Collection<ModuleDef> moduleDefs() {
		return dependencies.values();
	}
	
	/**
	 * Checks direct imports only, not modules reached transitively.
	 */
	public boolean hasImport(String moduleName) {
		if (imports != null) {
			for (int i = 0; i < imports.length; i++)
				if (imports[i].getModuleName().equals(moduleName))
					return true;
		}
		return false;
	}
}
