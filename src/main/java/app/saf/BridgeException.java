/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package app.saf;

public final class BridgeException extends RuntimeException {
    public BridgeException(String message) { super(message); }
}
