/*
 * Carries a message for the user together with the underlying cause of the refused file creation.
 */
package app.saf;

import java.io.IOException;

/**
 * A folder refused a new file.
 */
public final class ResourceIOException extends IOException {
    public ResourceIOException(String message, Throwable cause) { super(message, cause); }
}
