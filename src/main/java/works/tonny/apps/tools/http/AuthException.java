/*
 * A checked exception type whose four constructors only forward an optional message and cause to
 * Exception.
 */
package works.tonny.apps.tools.http;

public class AuthException extends Exception {
    public AuthException() {
        super();
    }

    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthException(Throwable cause) {
        super(cause);
    }
}
