/*
 * Every run either redraws its screen and posts itself again one second later, or ends the loop by
 * not posting itself again. ConnectionActivity uses its own handler field, and the other two
 * screens use theirs.
 */
package app.saf;

import android.app.Activity;
import android.os.SystemClock;

import com.Evdenia.AccessActivity;
import com.Evdenia.ConnectionActivity;
import com.Evdenia.MainActivity;

/**
 * Redraws a screen once a second while it is resumed: kind 0 AccessActivity, 1
 * ConnectionActivity, 2 MainActivity. onResume posts it and onPause removes it, so it re-posts
 * itself only from a resumed screen.
 */
public final class RefreshRunnable implements Runnable {
    public final int kind;
    public final Activity activity;

    public RefreshRunnable(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AccessActivity act = (AccessActivity) activity;
                // The check comes before any redraw. A run that was already queued when the screen
                // paused does nothing, and the loop ends there.
                if (!act.active || !act.resumed) return;
                act.refreshStatus();
                // A cleared (0) or passed deadline starts the next directory check; startDirectoryScan
                // sets the next one 30 s ahead and refuses while busy.
                if (!act.checking && SystemClock.elapsedRealtime() >= act.checkDeadline) act.startDirectoryScan(false);
                act.mainHandler.postDelayed(this, 1000L);
                return;
            }
            case 1: {
                ConnectionActivity act = (ConnectionActivity) activity;
                // This branch tests the finishing and destroyed states instead of the active and
                // resumed flags that the other two screens use.
                if (act.isFinishing() || act.isDestroyed()) return;
                act.updateUi();
                act.handler.postDelayed(this, 1000L);
                return;
            }
            default: {
                MainActivity act = (MainActivity) activity;
                if (!act.active || !act.resumed) return;
                act.refreshUi();
                act.handler.postDelayed(this, 1000L);
            }
        }
    }
}
