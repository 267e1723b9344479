/*
 * Base of the exception types; it holds the message that getMessage returns, or null if none was
 * given.
 */
package java.lang;

public class Throwable {
    private String message;

    public Throwable() {
    }

    public Throwable(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
