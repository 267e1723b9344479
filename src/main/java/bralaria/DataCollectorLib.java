/*
 * Collects every class file found in a jar: ZipUtil walks the archive and hands each class file to
 * addClassFile, which applies the ignore prefixes and skips names already seen.
 */
package bralaria;

import bralaria.javaClass.ClassFile;
import bralaria.utils.ZipUtil;

public class DataCollectorLib extends DataCollector {
    String jarFile;

    public DataCollectorLib (String jarFile) {
        this.jarFile = jarFile;
    }

    /* --- DataCollector -----------------------------------------------------------------------*/

    @Override
    public void collectClasses () throws Exception {
        ZipUtil.walkClassFiles (jarFile,new ZipUtil.ClassfileCallback () {
            @Override
            public void classfileCallback (ClassFile classFile) {
                addClassFile ( classFile );
            }
        } );
    }
}
