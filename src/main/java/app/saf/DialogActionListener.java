/*
 * Handles a dialog button by the action code given at construction. Codes 0 and 1 pass the target
 * game to directory checking or to the directory dialog, code 2 starts removing the injection on a
 * background thread, and any other code starts game initialization. The target is cast by action
 * code, so codes 0 to 2 need a GameResource and the rest need a GameDirException.
 */
package app.saf;

import android.content.Context;
import android.content.DialogInterface;

import com.Evdenia.MainActivity;

import core.GameResource;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Object target;

    public DialogActionListener(MainActivity activity, Object target, int action) {
        this.action = action; this.activity = activity; this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity act = activity;
        Object item = target;
        switch (action) {
            case 0:
                act.startDirectoryCheck((GameResource) item, false); break;
            case 1:
                act.showDirectoryDialog((GameResource) item, false); break;
            case 2: {
                // Deletion only proceeds for a known region, and only when no other task holds the
                // shared running flag.
                if (!GameDirUtil.isKnownRegion(act.currentRegionId())) {
                    act.showStatus("资源文件尚未接入");
                } else if (!AccessMode.isRunning() && AccessMode.running.compareAndSet(false, true)) {
                    act.busy = true;
                    int regionId = act.currentRegionId();
                    int accessMode = AccessMode.getMode(act);
                    Context appContext = act.getApplicationContext();
                    // Saves the in-progress status and clears the verified flag in the state
                    // preferences before the worker starts.
                    appContext.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putString("last", "正在删除注入…").putBoolean("verified", false).apply();
                    MainActivity.setTextIfChanged(act.statusText, "正在删除注入…");
                    act.refreshUi();
                    new Thread(new ActionTask(act, appContext, regionId, accessMode, (GameResource) item, 1), "delete-injection").start();
                } else {
                    act.showStatus("其他任务正在进行，请完成后再删除注入。");
                    act.refreshUi();
                }
                break;
            }
            default: {
                GameResource game = ((GameDirException) item).instance;
                // When the activity is busy or another task is running, the tap is ignored without
                // a message.
                if (!act.busy && !AccessMode.isRunning()) {
                    act.busy = true; act.refreshUi();
                    new Thread(new GameInitTask(act, game, 1), "initialize-game").start();
                }
            }
        }
    }
}
