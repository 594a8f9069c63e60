/*
 * Attaches a picked document-tree URI with its grant flags to a game resource, then posts the
 * outcome to the activity's handler for the UI thread. Each run posts exactly one runnable.
 */
package app.saf;

import core.GameResource;
import android.net.Uri;
import android.os.Handler;

import com.Evdenia.MainActivity;

public final class CopyTask implements Runnable {
    public final MainActivity activity;
    public final GameResource target;
    public final Uri uri;
    public final int flags;
    public final boolean delete;

    public CopyTask(MainActivity activity, GameResource target, Uri uri, int flags, boolean delete) {
        this.activity = activity;
        this.target = target;
        this.uri = uri;
        this.flags = flags;
        this.delete = delete;
    }

    @Override
    public final void run() {
        Handler handler = activity.handler;
        try {
            // Static field shared by all callers. Each run overwrites it with this activity's
            // application context before attachTree is called.
            SafAccess.appContext = activity.getApplicationContext();
            SafAccess.attachTree(target, uri, flags);
            // Success posts result kind 0. Failure always posts an ImportErrorRunnable with false,
            // whatever delete was.
            handler.post(new ImportResultRunnable(activity, target, delete, 0));
        } catch (Exception e) {
            handler.post(new ImportErrorRunnable(activity, e, false));
        }
    }
}
