/*
 * Holds the state of one chunked transfer. id and startNanos are fixed when it is created, while
 * written starts at 0 and lastActivityNanos starts at startNanos.
 */
package app.saf;

import java.util.UUID;

/**
 * One staged file being received in chunks: slot index, expected length and hash, and its temp
 * file.
 */
public final class Transfer {
    public final String id = UUID.randomUUID().toString();
    public final long startNanos = System.nanoTime();
    /**
     * Starts at startNanos, so a transfer that has received no chunk counts as idle since it was
     * created.
     */
    public long lastActivityNanos = startNanos;
    public final int index;
    public final int length;
    public final String hash;
    public final CopyTransaction transaction;
    public final OpenFileInfo file;
    public int written;

    public Transfer(int index, int length, String hash, CopyTransaction transaction, OpenFileInfo file) {
        this.index = index;
        this.length = length;
        this.hash = hash;
        this.transaction = transaction;
        this.file = file;
    }
}
