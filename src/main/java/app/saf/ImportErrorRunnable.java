/*
 * Runnable posted to the UI handler after a failed access step. It always passes the error to the
 * activity's handleAccessError, and may add a dialog.
 */
package app.saf;

import android.content.Context;

import com.Evdenia.MainActivity;

/**
 * Back on the UI thread with a failed access step. flag is the caller's boolean or int tag; the
 * error itself always goes to handleAccessError.
 */
public final class ImportErrorRunnable implements Runnable {
    public final MainActivity activity;
    public final Exception error;

    public ImportErrorRunnable(MainActivity activity, Exception error, Object flag) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        MainActivity act = activity;
        // The extra dialog appears only in setup mode, while the activity is active and not
        // finishing, and when the error is not a ShizukuException. Its text is the "last" string
        // from the "state" preferences, or empty.
        act.handleAccessError(error);
        // Setup mode's refreshUi keeps its own status line, so the error is shown as a dialog.
        if (act.accessSetup && act.active && !act.isFinishing() && !(error instanceof ShizukuException))
            new TrackedAlertDialogBuilder(act).setTitle("目录授权未完成").setMessage(act.getSharedPreferences("state", Context.MODE_PRIVATE)
                    .getString("last", "")).setPositiveButton("知道了", null).show();
    }
}
