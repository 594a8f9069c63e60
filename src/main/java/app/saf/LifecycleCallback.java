/*
 * Turns PermissionMonitor permission-result messages into ActionRunnables posted to the activity's
 * own handler.
 */
package app.saf;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.Evdenia.ConnectionActivity;
import com.Evdenia.MainActivity;

/**
 * Permission-result listener of an activity (kind 1 MainActivity, else ConnectionActivity). It
 * posts ActionRunnable kind 0 or 2 with the grant result (0 granted) to the activity's handler,
 * which the activity clears in onDestroy.
 */
public final class LifecycleCallback implements Handler.Callback {
    public final Activity activity;
    public final int kind;

    public LifecycleCallback(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A binder-death message (what 1), like any other what, is left unhandled by returning
        // false.
        if (msg.what != 0) return false;
        // Only arg2, the grant result, is passed on; arg1, the request code, is dropped.
        if (kind == 1) ((MainActivity) activity).handler.post(new ActionRunnable(activity, msg.arg2, 0));
        else ((ConnectionActivity) activity).handler.post(new ActionRunnable(activity, msg.arg2, 2));
        return true;
    }
}
