package app.saf;

public abstract class MessageBuilder {
    /** Appends a and b to sb and returns the whole text. */
    public static String build(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
