package app.saf;

/**
 * One game's row in a directory scan: found means installed for the current user.
 */
public final class GameEntry {
    public final String name;
    public final String summary;
    public final String path;
    public final boolean accessible;
    public final boolean found;

    public GameEntry(String name, String summary, String path, boolean accessible, boolean found) {
        this.name = name;
        this.summary = summary;
        this.path = path;
        this.accessible = accessible;
        this.found = found;
    }
}
