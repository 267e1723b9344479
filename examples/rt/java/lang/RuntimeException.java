/*
 * Exception subtype with two constructors; Main's check throws it.
 */
package java.lang;

public class RuntimeException extends Exception {
    public RuntimeException() {
    }

    public RuntimeException(String message) {
        super(message);
    }
}
