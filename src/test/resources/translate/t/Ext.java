/*
 * Declares a body-less static native method that Ops.main calls; tlib imports it from ext.jar.
 */
package t;

public class Ext {
    public static native void ext();
}
