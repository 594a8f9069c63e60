/*
 * String helpers for texts shown to the user: a number with its unit, a suffix, an error message
 * and the bridge identity.
 */
package app.saf;

public abstract class TextUtil {
    /** Appends value then suffix: (sb, 3, " 个") gives "3 个" for an empty builder. */
    public static String appendInt(StringBuilder sb, int value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    public static String concat(String text, String suffix) {
        // Throws NullPointerException when suffix is null, unlike concatenation with +.
        return text.concat(suffix);
    }

    /** Appends the error's message, or a fixed text when it has none. Never throws. */
    public static String describeError(Throwable error, StringBuilder sb) {
        String message = error.getMessage();
        return sb.append(message == null ? "操作失败" : message).toString();
    }

    /** The bridge identity is the handshake prefix followed by the service's uid. */
    public static String buildIdentity(int uid, String prefix) {
        // For example, uid 2000 with prefix "p:" gives "p:2000".
        return prefix + uid;
    }
}
