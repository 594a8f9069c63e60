/*
 * Loads a drawable resource as a bitmap reduced by a power of two, in two steps on two threads. A
 * kind 0 task reads the bounds, decodes, caches the result in AppCaches.bitmapCache and posts a
 * kind 1 copy of itself, carrying the bitmap, to the view's queue; the kind 1 copy then applies
 * it. The view is only weakly held, so a view collected before decoding ends gets nothing, though
 * the bitmap is still cached under key.
 */
package core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import app.saf.AppCaches;

/**
 * kind 0 decodes a drawable off the UI thread at no more than needed for size pixels, caches it
 * under key and posts kind 1 to the view. kind 1 sets the bitmap, but only if the view still
 * shows key (its tag), so a reused view never gets a stale image.
 */
public final class BitmapDecodeTask implements Runnable {
    public final int kind;
    public final String key;
    public final Resources resources;
    public final int resId;
    public final int size;
    public final WeakReference<ImageView> target;
    /**
     * Set only on kind 1 tasks, by the kind 0 task that creates them; it stays null on kind 0.
     */
    public Bitmap bitmap;

    public BitmapDecodeTask(String key, Resources resources, int resId, int size, WeakReference<ImageView> target, int kind) {
        this.kind = kind;
        this.key = key;
        this.resources = resources;
        this.resId = resId;
        this.size = size;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // First pass with inJustDecodeBounds fills only outWidth and outHeight and decodes
                // no pixels, so its return value is ignored.
                BitmapFactory.decodeResource(resources, resId, options);
                // Largest power-of-two step that keeps both sides at least size: 512 px for 150 gives 2.
                int sample = 1;
                while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) sample *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                Bitmap decoded = BitmapFactory.decodeResource(resources, resId, options);
                // A failed decode caches nothing and posts nothing, so the view keeps what it
                // shows.
                if (decoded == null) return;
                AppCaches.bitmapCache.put(key, decoded);
                ImageView view = target.get();
                if (view == null) return;
                BitmapDecodeTask apply = new BitmapDecodeTask(key, resources, resId, size, target, 1);
                apply.bitmap = decoded;
                view.post(apply);
                return;
            }
            // Any kind other than 0 acts as the apply step; it runs on the view's thread because
            // it arrives through view.post.
            default: {
                ImageView view = target.get();
                if (view != null && key.equals(view.getTag())) view.setImageBitmap(bitmap);
            }
        }
    }
}
