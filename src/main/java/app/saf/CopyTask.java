package app.saf;

import core.GameResource;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.Evdenia.MainActivity;

public final class CopyTask implements Runnable {
    public final MainActivity activity;
    public final GameResource item;
    public final Uri uri;
    public final int mode;
    public final boolean flag;

    public CopyTask(MainActivity activity, GameResource target, Uri uri, int mode, boolean flag) {
        this.activity = activity;
        this.item = target;
        this.uri = uri;
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public final void run() {
        GameResource target = this.item;
        Uri uri = this.uri;
        int mode = this.mode;
        boolean restore = this.flag;
        MainActivity activity = this.activity;
        Handler handler = activity.handler;
        try {
            Context appContext = activity.getApplicationContext();
            // SafAccess keeps the application context rather than the activity.
            SafAccess.appContext = appContext;
            SafAccess.attachTree(target, uri, mode);
            // Success posts result kind 0. Failure always posts an ImportErrorRunnable with false,
            // whatever restore was.
            handler.post(new ImportResultRunnable(activity, target, restore, 0));
        } catch (Exception e) {
            handler.post(new ImportErrorRunnable(activity, e, false));
        }
    }
}
