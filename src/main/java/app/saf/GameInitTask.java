/*
 * Runs work for the dialogs off the main thread and posts each outcome back through the activity's
 * handler. Code 0 checks authorization for the game and forwards the error, which may be null, to
 * UiUpdateTask. Any other code applies the saved access mode and launches the game.
 */
package app.saf;

import android.os.Handler;

import com.Evdenia.MainActivity;

import core.GameResource;

public final class GameInitTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final GameResource item;

    public GameInitTask(MainActivity activity, GameResource item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        MainActivity act = activity;
        GameResource game = item;
        switch (action) {
            case 0: {
                String error = SafAccess.getAuthorizationError(game);
                act.handler.post(new UiUpdateTask(act, error, game, 2));
                return;
            }
            default:
                Handler handler = act.handler;
                try {
                    GameDataCopier.setAccessMode(act, AccessMode.getMode(act));
                    GameDataCopier.launchGame(game);
                    handler.post(new MainActivityTask(act, 6));
                } catch (Exception e) {
                    // A failure in setting the mode or in launching replaces the success post, so
                    // task 6 is never posted in that case.
                    handler.post(new ImportErrorRunnable(act, e, 2));
                }
        }
    }
}
