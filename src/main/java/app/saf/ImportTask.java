/*
 * Runs off the UI thread to switch to the requested access mode and confirm access to the
 * instance's game directory for regionId. It then posts the next step to the activity's handler.
 * Success posts an ImportStarter. A GameDirException posts an ImportResultRunnable of kind 3 that
 * carries the error, and any other exception posts an ImportErrorRunnable. Exactly one runnable is
 * posted per run.
 */
package app.saf;

import core.GameResource;
import android.content.Context;
import android.os.Handler;

import com.Evdenia.MainActivity;

public final class ImportTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final GameResource instance;
    public final int mode;
    public final int regionId;
    public final boolean delete;

    public ImportTask(MainActivity activity, Context context, GameResource instance, int mode, int regionId, boolean delete) {
        this.activity = activity;
        this.context = context;
        this.instance = instance;
        this.mode = mode;
        this.regionId = regionId;
        this.delete = delete;
    }

    @Override
    public final void run() {
        Handler handler = activity.handler;
        Runnable callback;
        try {
            // mode is set as the access mode before access is checked. ImportStarter receives the
            // same mode to detect a later mode change.
            GameDataCopier.setAccessMode(context, mode);
            GameDataCopier.ensureAccess(instance, regionId);
            handler.post(new ImportStarter(activity, mode, instance, delete));
            // Returns early, so the shared post below only handles the two failure cases.
            return;
        } catch (GameDirException e) {
            callback = new ImportResultRunnable(activity, e, delete, 3);
        } catch (Exception e) {
            callback = new ImportErrorRunnable(activity, e, delete);
        }
        handler.post(callback);
    }
}
