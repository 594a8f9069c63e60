/*
 * Runs the delete-injection for one game on a worker thread and hands the outcome to the UI
 * thread. It records the region, points GameDataCopier at the chosen mode, runs its delete task,
 * then posts MainActivityTask(5) or an ImportErrorRunnable through the activity's handler.
 * AccessMode.running is cleared in finally, so a failure never leaves the app marked busy.
 */
package app.saf;

import android.content.Context;
import android.content.SharedPreferences;

import com.Evdenia.MainActivity;

import core.GameResource;

/**
 * kind 1: the delete-injection worker for every access mode. It runs on its own thread after
 * DialogActionListener claimed AccessMode.running, and releases it when done.
 */
public final class ActionTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final int region;
    public final int mode;
    public final GameResource game;

    /**
     * kind is accepted but not stored.
     */
    public ActionTask(MainActivity activity, Context context, int region, int mode, GameResource game, int kind) {
        this.activity = activity;
        this.context = context;
        this.region = region;
        this.mode = mode;
        this.game = game;
    }

    @Override
    public final void run() {
        SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        // The status belongs to this region, so refreshUi keeps showing it.
        state.edit().putInt("brand", region).apply();
        Runnable callback;
        try {
            GameDataCopier.setAccessMode(context, mode);
            // With "delete" no assets are staged, so the null progress callback is never called.
            GameDataCopier.runTask(game, region, "delete", "-", null);
            state.edit().putString("last", "删除注入完成，已保留其他文件和文件夹").apply();
            callback = new MainActivityTask(activity, 5);
        } catch (Exception e) {
            callback = new ImportErrorRunnable(activity, e, true);
        } finally {
            // Cleared before the callback is posted, so the UI already sees the app idle when it
            // refreshes.
            AccessMode.running.set(false);
        }
        activity.handler.post(callback);
    }
}
