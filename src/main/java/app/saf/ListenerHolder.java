/*
 * Pairs a callback with a new main-looper handler. Messages sent from binder threads therefore run
 * the callback on the main thread.
 */
package app.saf;

import android.os.Handler;
import android.os.Looper;

/**
 * A PermissionMonitor listener with the main-thread handler that delivers its messages.
 */
public final class ListenerHolder {
    public final Handler.Callback listener;
    public final Handler handler;

    public ListenerHolder(Handler.Callback listener) {
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper(), listener);
    }
}
