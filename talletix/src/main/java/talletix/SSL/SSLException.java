package talletix.SSL;

import java.io.IOException;

/**
 * The SSLException indicates a problem occurred during an SSL session.
 *
 * The constructors provided will let you specify a textual
 * description of the problem.
 */
public final class SSLException extends IOException {
    /** Constructs an SSLException without detail message. */
    public SSLException() {}
    /**
     * Constructs an SSLException with a detail message.
     *
     * @param s the detail message
     */
    public SSLException( String s ) { super(s); }
}
