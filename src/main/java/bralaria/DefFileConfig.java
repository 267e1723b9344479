/*
 * Fills the Config settings from a module definition file instead of direct setter calls, then
 * runs the inherited link. The DefFile is loaded in the constructor or passed in, but nothing is
 * read from it until doConfig(). doConfig() copies each key through the matching Config setter, so
 * the same normalization and checks apply, and finally calls super.doConfig(). Keys guarded by
 * containsKey or read with a default keep Config's defaults when absent.
 */
package bralaria;

import bralaria.utils.ByteOrder;
import bralaria.utils.def.DefArray;
import bralaria.utils.def.DefFile;

/**
 * DefFileConfig deviates from Config in the way
 * how the configuration to produce a VMM file comes in. It derives the needed
 * information from a module definition file
 */
public class DefFileConfig extends Config {
    /**
     * config is a DefFile object instance
     */
    private DefFile config = new DefFile ();

    /**
     * Konstruiert das Objekt mit dem Namen der zu ladenen Datei.
     */
    public DefFileConfig (String fileName) throws Exception {
        config.load ( fileName );
    }

    public DefFileConfig (DefFile config) {
        this.config = config;
    }

    private void setLinkMode () {
        String type = config.getStr ( "type" );
        // "type" is required: a missing key, or any value other than exactly "exe" or "lib",
        // throws.
        if ( type == null || (!type.equals ( "exe" ) && !type.equals ( "lib" )) ) {
            throw new RuntimeException ( "type must be exe or lib" );
        } else {
            if ( type.equals ( "exe" ) ) {
                setLinkMode ( Constants.LinkMode.EXE );
            } else {
                if ( type.equals ( "lib" ) ) {
                    setLinkMode ( Constants.LinkMode.LIB );
                }
            }
        }
    }

    private void setByteOrder () {
        if ( config.containsKey ( "byteOrder" ) ) {
            String byteOrder = config.getStr ( "byteOrder" );
            // Matching is case sensitive, so "Little" throws; a missing key keeps the
            // little-endian default.
            if ( byteOrder.equals ( "little" ) ) {
                setByteOrder ( ByteOrder.LITTLE );
            } else if ( byteOrder.equals ( "big" ) ) {
                setByteOrder ( ByteOrder.BIG );
            } else {
                throw new RuntimeException ( "Invalid byteOrder value. Valid values are big or little." );
            }
        }
    }

    private void setIgnore () {
        if ( config.containsKey ( "ignore" ) ) {
            DefArray defArray = config.getArray ( "ignore" );
            int length = defArray.size ();
            String[] ignore = new String[length];
            for ( int i = 0; i < length; i++ ) {
                String s = defArray.getStr ( i ).replace ( '.','/' );
                if ( s.endsWith ( "/*" ) ) {
                    s = s.substring ( 0,s.length ()-2 );
                } else if ( s.endsWith ( "*" ) ) {
                    s = s.substring ( 0,s.length ()-1 );
                } else if ( s.toLowerCase ().endsWith ( "/class" ) ) {
                    s = s.substring ( 0,s.lastIndexOf ( '/' ) );
                }
                ignore[i] = s;
            }
            setIgnore ( ignore );
        }
    }

    private void setModuleSearchPath () {
        if ( config.containsKey ( "moduleSearchPath" ) ) {
            setModuleSearchPath ( config.getArray ( "moduleSearchPath" ).toStringArray () );
        }
    }

    private void setImports () {
        if ( config.containsKey ( "imports" ) ) {
            setImports ( config.getArray ( "imports" ).toStringArray () );
        }
    }

    private void setClassSearchPath () {
        if ( config.containsKey ( "classSearchPath" ) ) {
            setClassSearchPath ( config.getArray ( "classSearchPath" ).toStringArray () );
        }
    }

    private void setImportNativeMethods () {
        if ( config.containsKey ( "importNativeMethods" ) ) {
            setImportNativeMethods ( config.getArray ( "importNativeMethods" ).toStringArray () );
        }
    }

    /**
     * Set the module link config.
     */
    @Override
    public void doConfig () throws Exception {

        // Values pass through the Config setters, so the name length is checked and mainClass is
        // put in slash form here, before validCheck runs in super.doConfig().
        setModuleName ( config.getStr ( "name" ) );
        setMainClass ( config.getStr ( "mainClass" ) );
        setJarFile ( config.getStr ( "jar" ) );
        setOutputDir ( config.getStr ( "outputDir",getOutputDir () ) );
        setCodeAlign ( config.getInt ( "codeAlign",getCodeAlign () ) );
        setLinkMode ();
        setByteOrder ();
        setIgnore ();
        setModuleSearchPath ();
        setImports ();
        setClassSearchPath ();
        setImportNativeMethods ();
        setExportDef ( config.getBoolean ( "exportDef", isExportDef () ) );
        setSizeInfo ( config.getBoolean ( "sizeInfo", isSizeInfo () ) );
        setNativec ( config.getBoolean ( "nativec", isNativec () ) );
        setModuleh ( config.getBoolean ( "moduleh", isModuleh () ) );
        setClstructh ( config.getBoolean ( "clstructh", isClstructh () ) );

        // Validates, links and writes outputs using the settings just copied.
        super.doConfig ();
    }
}
