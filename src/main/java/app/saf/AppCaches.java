/*
 * Shared holders for the decoded-image cache and the two-thread decode pool.
 */
package app.saf;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppCaches {
    /** An eighth of the heap, at most 16 MiB. */
    public static final BitmapCache bitmapCache = new BitmapCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8192, 16384));
    public static final ExecutorService decodeExecutor = Executors.newFixedThreadPool(2, new NamedThreadFactory(2));
}
