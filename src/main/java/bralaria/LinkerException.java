/*
 * Defines an unchecked exception, so methods need no throws clause for it; its four constructors
 * hand any message and cause straight to RuntimeException.
 */
package bralaria;

public class LinkerException extends RuntimeException {
    /**
     * The default serialVersionUID for serializable classes.
     */
    private static final long serialVersionUID = 1L;

    public LinkerException() {
        super();
    }

    public LinkerException(String s) {
        super(s);
    }

    public LinkerException(String s, Throwable ex) {
        super(s, ex);
    }
    
    public LinkerException(Throwable ex) {
        super(ex);
    }
}
