/*
 * Ant task whose attribute setters each store one option in a DefFile under a fixed key, turning
 * path attributes into string arrays with forward slashes. execute optionally saves that DefFile
 * as name.config in outputDir, then hands it to DefFileConfig, wrapping any failure in
 * BuildException. Because DefMap keeps insertion order, options appear in the saved file in the
 * order the setters ran.
 */
package bralaria.utils.ant;

import bralaria.DefFileConfig;
import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefFile;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PathTokenizer;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class LinkTask extends Task {
	private DefFile defFile = new DefFile();
	private boolean outputConfig = false;

	public void execute() {
		try {
			if (outputConfig) {
				String dir = defFile.getStr("outputDir");
				String name = defFile.getStr("name");
				// The config file is skipped without notice unless both outputDir and name were
				// set.
				if (dir != null && name != null) {
					defFile.save(new File(dir, name + ".config").toString());
				}
			}

			new DefFileConfig(defFile).doConfig();
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	public void setName(String s) {
		defFile.add("name", s);
	}

	public void setMainClass(String s) {
		defFile.add("mainClass", s);
	}

	public void setJar(String s) {
		defFile.add("jar", s);
	}

	/**
	 * Splits on path separators without resolving against the project, so entries stay relative as
	 * written; backslashes become slashes.
	 */
	private DefArray relPathToArr(String path) {
		DefArray def = new DefArray();

		PathTokenizer t = new PathTokenizer(path);

		while (t.hasMoreTokens()) {
			String ts = t.nextToken();
			ts = ts.replace('\\', '/');
			def.add(ts);
		}

		return def;
	}

	private DefArray pathToArr(String path) {
		// Ant's Path resolves each element against the project, yielding absolute locations.
		Path p = new Path(getProject(), path);

		String s[] = p.list();

		DefArray def = new DefArray();

		for (String e : s) {
			e = e.replace('\\', '/');

			def.add(e);
		}

		return def;
	}

	private String pathLoc(String path) {
		String s[] = Path.translatePath(getProject(), path);

		// Only the first translated element is kept, so a multi-element value yields just its
		// first path.
		return s[0].replace('\\', '/');
	}

	public void setClassSearchPath(String s) {
		defFile.add("classSearchPath", pathToArr(s));
	}

	public void setType(String s) {
		defFile.add("type", s);
	}

	public void setOutputDir(String s) {
		defFile.add("outputDir", pathLoc(s));
	}

	public void setByteOrder(String s) {
		defFile.add("byteOrder", s);
	}

	public void setExportDef(String s) {
		defFile.add("exportDef", Boolean.valueOf(s));
	}

	public void setCodeAlign(String s) {
		defFile.add("codeAlign", Integer.valueOf(s));
	}

	public void setModuleSearchPath(String s) {
		defFile.add("moduleSearchPath", pathToArr(s));
	}

	public void setImports(String s) {
		defFile.add("imports", relPathToArr(s));
	}

	public void setModuleH(String s) {
		defFile.add("moduleh", Boolean.valueOf(s));
	}

	public void setClstructH(String s) {
		defFile.add("clstructh", Boolean.valueOf(s));
	}

	public void setNativeC(String s) {
		defFile.add("nativec", Boolean.valueOf(s));
	}

	public void setSizeInfo(String s) {
		defFile.add("sizeInfo", Boolean.valueOf(s));
	}

	public void setImportNativeMethods(String s) {
		defFile.add("importNativeMethods", pathToArr(s));
	}

	public void setIgnore(String s) {
		defFile.add("ignore", relPathToArr(s));
	}

	/**
	 * Any value other than "true", in any letter case, turns config output off.
	 */
	public void setOutputConfig(String s) {
		outputConfig = Boolean.parseBoolean(s);
	}
}
