/*
 * Delivers a worker result to MainActivity on the UI thread. It ends the busy state, redraws, and
 * then shows either a confirmation dialog or the directory picker dialog.
 */
package app.saf;

import com.Evdenia.MainActivity;

import core.GameResource;

/**
 * Back on the UI thread with a result for MainActivity. kind 2: the setup-mode SAF check of game
 * (GameInitTask 0); error is null when the saved directory grant is valid, else the picker is
 * offered again.
 */
public final class UiUpdateTask implements Runnable {
    public final MainActivity activity;
    public final String error;
    public final GameResource game;

    public UiUpdateTask(MainActivity activity, String error, GameResource game, int kind) {
        this.activity = activity;
        this.error = error;
        this.game = game;
    }

    @Override
    public final void run() {
        MainActivity act = activity;
        // A screen that is no longer active gets nothing, and its busy flag stays as it is.
        if (!act.active) return;
        act.busy = false;
        act.refreshUi();
        // Setup mode's refreshUi keeps its own status line, so the result is shown as a dialog.
        if (act.isFinishing()) return;
        if (error == null) {
            new TrackedAlertDialogBuilder(act).setTitle("目录授权有效")
                    .setMessage(game.getDataRoot() + "\n\n可返回首页授权其他区服。")
                    .setPositiveButton("知道了", null).show();
        } else act.showDirectoryDialog(game, false);
    }
}
