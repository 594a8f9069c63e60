/*
 * Mutable record of a temp file: its current path, open descriptor, last stat and whether it is
 * detached. Only the descriptor is fixed.
 */
package app.saf;

import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;

/**
 * A temp file made by CopyTransaction. path follows a rename; detached keeps the file when the
 * transaction finishes.
 */
public final class OpenFileInfo {
    public File path;
    public final FileDescriptor descriptor;
    public StructStat stat;
    public boolean detached;

    public OpenFileInfo(File path, FileDescriptor descriptor, StructStat stat) {
        this.path = path;
        this.descriptor = descriptor;
        this.stat = stat;
    }
}
