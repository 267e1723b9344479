/*
 * Final string type whose length and charAt are both native methods.
 */
package java.lang;

public final class String {
    public native int length();

    public native char charAt(int index);
}
