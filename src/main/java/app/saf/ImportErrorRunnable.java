package app.saf;

import com.Evdenia.MainActivity;

/**
 * Back on the UI thread with a failed access step. flag is the caller's boolean or int tag; the
 * error itself always goes to handleAccessError.
 */
public final class ImportErrorRunnable implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final Object flag;

    public ImportErrorRunnable(MainActivity activity, Exception error, Object flag) {
        this.activity = activity;
        this.error = error;
        this.flag = flag;
    }

    @Override
    public final void run() {
        activity.handleAccessError(error);
    }
}
