/*
 * Maps a button kind to the AccessActivity call it triggers, run on the UI thread through
 * ClickAction. Mode kinds pass an AccessMode number (2 SAF, 4 driver, 0 Shizuku, 3 Data direct) to
 * selectStorageMode or requestStorageAccess; the others open another screen or start a directory
 * scan or root check. Kinds 1, 8 and 9 return early while AccessMode.isBusy(), so the mode or
 * screen is not changed under a running job.
 */
package app.saf;

import android.content.Intent;

import com.Evdenia.AccessActivity;
import com.Evdenia.ConnectionActivity;
import com.Evdenia.MainActivity;

/**
 * One AccessActivity button, chosen by kind: 0 use SAF, 1 pick a game folder for SAF, 2 use the
 * driver mode, 3 storage permission for the driver mode, 5 driver re-check, 6 refresh, 7 use
 * Shizuku, 8 Shizuku connection screen, 9 root check, 10 use Data direct, 11 storage permission
 * for Data direct.
 */
public final class AccessAction implements Runnable {
    public final int kind;
    public final AccessActivity activity;

    public AccessAction(AccessActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AccessActivity act = activity;
        // Kind 4 has no case, so it and any other unlisted kind do nothing.
        switch (kind) {
            case 0 -> act.selectStorageMode(2);
            case 1 -> {
                if (AccessMode.isBusy()) return;
                // The picker result is only kept in SAF mode, so the mode is chosen first. The
                // home screen in setup mode offers the game list and the folder picker.
                AccessMode.setMode(act, 2);
                act.startActivity(new Intent(act, MainActivity.class).putExtra("access_setup", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                ViewUtils.applyTransition(act);
            }
            case 2 -> act.selectStorageMode(4);
            case 3 -> act.requestStorageAccess(4);
            // Kinds 5 and 6 differ only in the flag given to startDirectoryScan.
            case 5 -> act.startDirectoryScan(true);
            case 6 -> act.startDirectoryScan(false);
            case 7 -> act.selectStorageMode(0);
            case 8 -> {
                if (AccessMode.isBusy()) return;
                act.startActivity(new Intent(act, ConnectionActivity.class));
                ViewUtils.applyTransition(act);
            }
            case 9 -> {
                // rootCheckRunning is claimed here, on the UI thread, so a second tap cannot start a
                // second check; the check clears it when done.
                if (AccessMode.isBusy() || !DirectoryAccess.rootCheckRunning.compareAndSet(false, true)) return;
                // The check runs on its own thread; workerThread is stored and refreshStatus
                // called before start, while rootCheckRunning is already true.
                Thread thread = new Thread(new RootCheckTask(act, false, 2), "root-check");
                act.workerThread = thread;
                act.refreshStatus();
                thread.start();
            }
            case 10 -> act.selectStorageMode(3);
            case 11 -> act.requestStorageAccess(3);
        }
    }
}
