/*
 * The result of a directory operation; success holds only when the operation succeeded and storage
 * access was allowed.
 */
package app.saf;

public final class OperationResult {
    public final boolean success;
    public final String status;
    public final String hint;

    public OperationResult(boolean success, boolean storageAllowed, String status, String hint) {
        this.success = success && storageAllowed;
        this.status = status;
        this.hint = hint;
    }
}
