/*
 * Immutable row for one game in a directory scan: display name, summary, path, and the accessible
 * and installed flags. All fields are public and final, set once by the constructor.
 */
package app.saf;

/**
 * One game's row in a directory scan: installed means installed and enabled for the current user.
 */
public final class GameEntry {
    public final String name;
    public final String summary;
    public final String path;
    public final boolean accessible;
    public final boolean installed;

    public GameEntry(String name, String summary, String path, boolean accessible, boolean installed) {
        this.name = name;
        this.summary = summary;
        this.path = path;
        this.accessible = accessible;
        this.installed = installed;
    }
}
