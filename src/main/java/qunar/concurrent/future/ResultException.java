package qunar.concurrent.future;

import java.util.Collection;

/**
 * Fails a result made of parts; every exception collected from the parts is suppressed in it.
 */
public class ResultException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResultException(String message, Collection<Throwable> exceptions) {
        super(message);
        for (Throwable t : exceptions) {
            addSuppressed(t);
        }
    }
}
