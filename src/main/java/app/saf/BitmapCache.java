/*
 * LruCache that counts entries by byte size in KiB, matching the KiB budget AppCaches gives it.
 */
package app.saf;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Decoded images keyed by "<resId>:<px>", sized in KiB. LruCache is thread-safe. */
public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxKb) {
        super(maxKb);
    }

    @Override
    protected final int sizeOf(String key, Bitmap value) {
        // At least 1, so a tiny bitmap still counts; e.g. 3000 bytes counts as 2.
        return Math.max(1, value.getByteCount() / 1024);
    }
}
