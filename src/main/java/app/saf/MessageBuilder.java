package app.saf;

/**
 * Concatenation helper; the caller's builder still holds the appended text after the call.
 */
public abstract class MessageBuilder {
    /** Appends first and second to sb and returns the whole text. */
    public static String build(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second).toString();
    }
}
