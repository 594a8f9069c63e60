/*
 * Checked error whose message is shown to the user when a bridge connection fails.
 */
package app.saf;

public final class ShizukuException extends Exception {
    public ShizukuException() { super("Shizuku 后台未连接，请点击重新连接", null); }
    public ShizukuException(String message, Throwable cause) { super(message, cause); }
}
