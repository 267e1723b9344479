package bralaria;

import bralaria.javaClass.ArrayDescriptor;
import bralaria.javaClass.ClassFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * DataCollectorExe collects recursively all classes and interfaces
 * which are referenced from main class
 */
public class DataCollectorExe extends DataCollector {
    protected String mainClass;

    protected String[] searchPath;

    public DataCollectorExe (String mainClass,String[] searchPath) {
        this.mainClass = mainClass;
        this.searchPath = searchPath;
    }

    public String getMainClass () {
        return mainClass;
    }

    @Override
    public void collectClasses () throws Exception {
        // Each search path entry is turned into a file URL for the class loader.
        URL[] urls = new URL[searchPath.length];
        for ( int i = 0; i < urls.length; i++ ) {
            urls[i] = new File ( searchPath[i] ).toURI ().toURL ();
        }
        URLClassLoader cl = new URLClassLoader ( urls );
        try {
            // The loader is closed in finally so its opened files are released even when
            // collection fails.
            collectClasses ( cl,mainClass );
        } finally {
            cl.close ();
        }
    }

    private void collectClasses (URLClassLoader classLoader,String className) throws Exception {

        /* only the first encountered class is added to classList */

        if ( containsClassOrInterface ( className ) ) {
            return;
        }

        /* read class file from class search path */

        String classResource = className + ".class";

        // findResource searches only the given URLs, not the parent loader, so platform classes
        // must come from the search path or an imported module.
        URL resource = classLoader.findResource ( classResource );

        /* get class from imported modules */
        if ( resource == null ) {
            if ( isImportedClassOrInterface ( className ) ) {
                return;
            }
            // Thrown only when the class is neither on the search path nor in an imported module.
            throw new NoClassDefFoundError ( "Class not found: " + classResource );
        }

        /* create and load class file */

        BufferedInputStream bis = new BufferedInputStream ( resource.openStream () );
        ClassFile classFile = new ClassFile ( bis );
        bis.close ();

        /* an ignored class is not followed; its name stops a second load */
        if ( isIgnored ( classFile ) ) {
            classNames.add ( className );
            return;
        }

        /* add class file to list */
        addClassFile ( classFile );

        /* recursively collect all referenced classes	*/

        String[] referencedClasses = classFile.getReferencedClasses ( true );

        for ( int i = 0; i < referencedClasses.length; i++ ) {
            // Array descriptors are recorded, not loaded; only plain class names are followed.
            if ( ArrayDescriptor.isArray ( referencedClasses[i] ) ) {
                addArray ( referencedClasses[i] );
            } else {
                try {
                    collectClasses ( classLoader,referencedClasses[i] );
                } catch ( Throwable t ) {
                    // Each level wraps the failure, so the cause chain lists every referring class
                    // down to the missing one.
                    throw new RuntimeException ( "Error while collecting referenced classes of class " + classResource,t );
                }
            }
        }

    }
}
