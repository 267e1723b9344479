/*
 * Throwable subtype with a no-argument constructor and a message constructor.
 */
package java.lang;

public class Error extends Throwable {
    public Error() {
    }

    public Error(String message) {
        super(message);
    }
}
