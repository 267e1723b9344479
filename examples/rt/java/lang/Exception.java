/*
 * Throwable subtype with a no-argument constructor and a message constructor.
 */
package java.lang;

public class Exception extends Throwable {
    public Exception() {
    }

    public Exception(String message) {
        super(message);
    }
}
