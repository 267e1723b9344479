/*
 * Holds the settings for one link run, checks them, and drives the run. Some setters normalize or
 * bound their values: mainClass dots become slashes, the module name may have at most 16
 * characters, and code alignment is asserted to be 1, 2 or 4. doConfig() calls validCheck(),
 * builds a Linker from this object, links, and saves <moduleName>.vmm in outputDir. It then
 * imports native methods and writes each optional output file whose flag is set, all named after
 * the module and placed in outputDir.
 */
package bralaria;

import bralaria.utils.ByteOrder;
import bralaria.utils.ZipUtil;

import java.io.File;

/**
 * Config holds all information about the configuration
 * to produce the executable
 */
public class Config {
    /**
     * Null until set; validCheck only has rules for EXE and LIB, so with no mode set only the
     * module-name check applies.
     */
    private Constants.LinkMode linkMode;
    private String mainClass;
    private String jarFile;
    private String moduleName;
    /**
     * Little endian unless changed through setByteOrder.
     */
    private ByteOrder byteOrder = ByteOrder.LITTLE;
    /**
     * The output directory and both search paths default to the current directory.
     */
    private String outputDir = ".";
    /**
     * The alignment of code.
     */
    private int codeAlign = 1;
    /**
     * Ignore list of classes.
     */
    private String[] ignore;
    /**
     * The array of module search paths
     */
    private String[] moduleSearchPath = new String[]{"."};
    /**
     * The array of modules relative to module search path
     */
    private String[] imports;
    /**
     * The array of class search paths
     */
    private String[] classSearchPath = new String[]{"."};
    /**
     * The array of native methods to import from library.
     */
    private String[] importNativeMethods;
    /**
     * Produce module definition file
     */
    private boolean exportDef = true;
    /**
     * Produce module size information file
     */
    private boolean sizeInfo = false;
    /**
     * produce native c file
     */
    private boolean nativec = false;
    /**
     * produce module c header file
     */
    private boolean moduleh = false;
    /**
     * produce struct c header file
     */
    private boolean clstructh = false;

    public Config () {
    }

    /**
     * EXE needs mainClass; LIB needs jarFile naming an existing file; every mode needs moduleName.
     * Each failure is an unchecked RuntimeException thrown before any linking starts.
     */
    public void validCheck () {
        if ( linkMode == Constants.LinkMode.EXE && mainClass == null ) {
            throw new RuntimeException ( "mainClass must not be null" );
        }
        if ( linkMode == Constants.LinkMode.LIB ) {
            if ( jarFile == null ) {
                throw new RuntimeException ( "jarFile must not be null" );
            }
            if ( !new File ( jarFile ).exists () ) {
                throw new RuntimeException ( "The jar file " + jarFile + " does not exist." );
            }
        }
        if ( moduleName == null ) {
            throw new RuntimeException ( "moduleName must not be null" );
        }
    }

    public Constants.LinkMode getLinkMode () {
        return linkMode;
    }

    public void setLinkMode (Constants.LinkMode linkMode) {
        // The assertion only fires when assertions are enabled; otherwise the value is stored as
        // given.
        assert linkMode != null;
        this.linkMode = linkMode;
    }

    public String getMainClass () {
        return mainClass;
    }

    public void setMainClass (String mainClass) {
        this.mainClass = mainClass;
        if ( mainClass != null ) {
            // Converts a dotted name such as "a.b.Main" to "a/b/Main", the internal form that
            // class names take inside class files.
            this.mainClass = mainClass.replace ( '.','/' );
        }
    }

    public String getJarFile () {
        return jarFile;
    }

    public void setJarFile (String jarFile) {
        this.jarFile = jarFile;
    }

    public String getModuleName () {
        return moduleName;
    }

    public void setModuleName (String moduleName) {
        assert moduleName != null;
        // A 16-character name is accepted and a 17-character name throws.
        if ( moduleName.length () > 16 ) {
            throw new RuntimeException ( "Length of moduleName exceeds "+16 );
        }
        this.moduleName = moduleName;
    }

    public ByteOrder getByteOrder () {
        return byteOrder;
    }

    public void setByteOrder (ByteOrder byteOrder) {
        assert byteOrder != null;
        this.byteOrder = byteOrder;
    }

    public String getOutputDir () {
        return outputDir;
    }

    public void setOutputDir (String outputDir) {
        assert outputDir != null;
        this.outputDir = outputDir;
    }

    public int getCodeAlign () {
        return codeAlign;
    }

    public void setCodeAlign (int codeAlign) {
        // Alignments other than 1, 2 and 4 are rejected only when assertions are enabled;
        // otherwise any value is stored.
        assert codeAlign == 1 || codeAlign == 2 || codeAlign == 4;
        this.codeAlign = codeAlign;
    }

    public String[] getIgnore () {
        return ignore;
    }

    public void setIgnore (String[] ignore) {
        this.ignore = ignore;
    }

    public String[] getModuleSearchPath () {
        return moduleSearchPath;
    }

    public void setModuleSearchPath (String[] moduleSearchPath) {
        this.moduleSearchPath = moduleSearchPath;
    }

    public String[] getImports () {
        return imports;
    }

    public void setImports (String[] imports) {
        this.imports = imports;
    }

    public String[] getClassSearchPath () {
        return classSearchPath;
    }

    public void setClassSearchPath (String[] classSearchPath) {
        // Non-empty only under assertions, like the other asserted setters.
        assert classSearchPath != null && classSearchPath.length != 0;
        this.classSearchPath = classSearchPath;
    }

    public String[] getImportNativeMethods () {
        return importNativeMethods;
    }

    public void setImportNativeMethods (String[] importNativeMethods) {
        this.importNativeMethods = importNativeMethods;
    }

    public boolean isExportDef () {
        return exportDef;
    }

    public void setExportDef (boolean exportDef) {
        this.exportDef = exportDef;
    }

    public boolean isSizeInfo () {
        return sizeInfo;
    }

    public void setSizeInfo (boolean sizeInfo) {
        this.sizeInfo = sizeInfo;
    }

    public boolean isNativec () {
        return nativec;
    }

    public void setNativec (boolean nativec) {
        this.nativec = nativec;
    }

    public boolean isModuleh () {
        return moduleh;
    }

    public void setModuleh (boolean moduleh) {
        this.moduleh = moduleh;
    }

    public boolean isClstructh () {
        return clstructh;
    }

    public void setClstructh (boolean clstructh) {
        this.clstructh = clstructh;
    }

    public void doConfig () throws Exception {
        validCheck ();

        Linker linker = new Linker ( this );
        linker.link ();

        // save module
        linker.save ( new File ( outputDir,getModuleName ()+".vmm" ).toString () );


        // import native methods. This must be done after compiling
        if ( importNativeMethods != null ) {
            // Runs after the module file is written and before the definition and C outputs, which
            // are built from the same linker.
            linker.importNativeMethods ( ZipUtil.collectNativeMethods ( importNativeMethods ) );
        }

        // produce module definition file
        if ( exportDef ) {
            // With moduleName "core" and outputDir "out", the run writes out/core.vmm, then as
            // flagged out/core.def, out/size_core.info, out/native_core.c, out/module_core.h and
            // out/clstruct_core.h.
            ModuleDef moduleDef = new ModuleDef ( linker );
            moduleDef.save ( new File ( outputDir,getModuleName ()+".def" ).toString () );
        }

        // produce list about module sizes
        if ( sizeInfo ) {
            new ModuleSizeInfoBuilder ( linker ).doModuleInfo ( new File ( getOutputDir (),"size_"+getModuleName ()+".info" ) );
        }

        // Created on every run, even when none of the three C output flags is set.
        CLangExports clangExports = new CLangExports ( linker );
        if ( nativec ) {
            clangExports.doNativeC ( new File ( getOutputDir (),"native_"+getModuleName ()+".c" ) );
        }
        if ( moduleh ) {
            clangExports.doModuleH ( new File ( getOutputDir (),"module_"+getModuleName ()+".h" ) );
        }
        if ( clstructh ) {
            clangExports.doStructH ( new File ( getOutputDir (),"clstruct_"+getModuleName ()+".h" ) );
        }
    }
}
