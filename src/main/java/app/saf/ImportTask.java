package app.saf;

import core.GameResource;
import android.content.Context;
import android.os.Handler;

import com.Evdenia.MainActivity;

/**
 * Every outcome reaches the activity through its handler.
 */
public final class ImportTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final GameResource instance;
    public final int id;
    public final int code;
    public final boolean flag;

    public ImportTask(MainActivity activity, Context context, GameResource instance, int id, int code, boolean flag) {
        this.activity = activity;
        this.context = context;
        this.instance = instance;
        this.id = id;
        this.code = code;
        this.flag = flag;
    }

    @Override
    public final void run() {
        Context context = this.context;
        GameResource instance = this.instance;
        int id = this.id;
        int code = this.code;
        boolean flag = this.flag;
        MainActivity activity = this.activity;
        Handler handler = activity.handler;
        Runnable callback;
        try {
            // id is set as the access mode before access is checked. ImportStarter receives the
            // same id to detect a later mode change.
            GameDataCopier.setAccessMode(context, id);
            GameDataCopier.ensureAccess(instance, code);
            handler.post(new ImportStarter(activity, id, instance, flag));
            return;
        } catch (GameDirException e) {
            // GameDirException maps to result kind 3. Any other exception goes to
            // ImportErrorRunnable.
            callback = new ImportResultRunnable(activity, e, flag, 3);
        } catch (Exception e) {
            callback = new ImportErrorRunnable(activity, e, flag);
        }
        handler.post(callback);
    }
}
