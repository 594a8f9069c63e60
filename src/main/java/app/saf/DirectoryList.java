/*
 * An immutable snapshot of scan entries plus the count of games that are both authorized and
 * installed.
 */
package app.saf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DirectoryList {
    public final List entries;
    public final int count;

    public DirectoryList(ArrayList entries, int count) {
        this.entries = Collections.unmodifiableList(entries);
        this.count = count;
    }
}
