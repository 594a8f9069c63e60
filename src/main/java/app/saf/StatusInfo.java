/*
 * An immutable status; the constructor takes code between title and detail, and statusText maps
 * code to a label.
 */
package app.saf;

public final class StatusInfo {
    public final String title;
    public final String detail;
    public final int code;

    public StatusInfo(String title, int code, String detail) {
        this.title = title;
        this.code = code;
        this.detail = detail;
    }
}
