/*
 * Static method in package tl, compiled into tl.jar for tlib and called from Ops.calls.
 */
package tl;

public class Util {
    public static int twice(int value) {
        return 2 * value;
    }
}
