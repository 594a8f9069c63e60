/*
 * Holds one process-wide Shizuku connection in static fields. handleBinder swaps in a server
 * binder and attaches the application stub. The stub records the uid and turns permission replies
 * into listener messages. service, isBinderAlive and getUid read whichever binder is current.
 * dispatch queues each message on every holder's main-looper handler, so listeners run later on
 * the main thread, not on the binder thread.
 */
package app.saf;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;

/**
 * Client-side Shizuku state: the server binder, its uid, and the listeners. application is
 * attached to the server, which answers with bindApplication and sends permission results to
 * dispatchRequestPermissionResult.
 * Listener messages: what 0 is a permission result (arg1 request code, arg2 grant result),
 * what 1 means the Shizuku binder died.
 */
public abstract class PermissionMonitor {
    public static final Object listenerLock = new Object();
    public static final ArrayList<ListenerHolder> listeners = new ArrayList<>();
    public static volatile IBinder binder;
    public static volatile int uid = -1;
    private static final IShizukuApplication application = new IShizukuApplication.Stub() {
        @Override
        public void bindApplication(Bundle data) { uid = data.getInt("shizuku:attach-reply-uid", -1); }

        @Override
        public void dispatchRequestPermissionResult(int requestCode, Bundle data) {
            // A missing reply flag counts as denied. PERMISSION_GRANTED is 0, the value
            // LifecycleCallback passes on as granted.
            dispatch(0, requestCode, data.getBoolean("shizuku:request-permission-reply-allowed", false)
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        }

        // Only the Shizuku manager shows the confirmation.
        @Override
        public void showPermissionConfirmation(int requestUid, int requestPid, String requestPackageName, int requestCode) { }
    };

    public static void dispatch(int what, int requestCode, int result) {
        synchronized (listenerLock) {
            // Messages are only queued while the lock is held. Callbacks run after it is released,
            // so they can add or remove listeners without blocking here.
            for (ListenerHolder holder : listeners) holder.handler.obtainMessage(what, requestCode, result).sendToTarget();
        }
    }

    public static void addListener(LifecycleCallback listener) {
        // There is no duplicate check: adding one listener twice makes two holders and doubles its
        // messages.
        synchronized (listenerLock) { listeners.add(new ListenerHolder(listener)); }
    }

    // Undelivered messages for the listener are dropped too.
    public static void removeListener(LifecycleCallback listener) {
        synchronized (listenerLock) {
            for (Iterator<ListenerHolder> it = listeners.iterator(); it.hasNext(); ) {
                ListenerHolder holder = it.next();
                // Matches by reference, so every holder for that listener is removed.
                if (holder.listener == listener) { holder.handler.removeCallbacksAndMessages(null); it.remove(); }
            }
        }
    }

    /**
     * Takes a new server binder and attaches this app to it (API 13 options: version and package
     * name). The same binder again does nothing. A null binder means Shizuku died: the state is
     * cleared and listeners get what 1.
     */
    public static synchronized void handleBinder(IBinder newBinder, String packageName) {
        // Reference comparison. uid is cleared so getUid cannot return the previous server's uid.
        if (binder == newBinder) return;
        binder = newBinder;
        uid = -1;
        if (newBinder == null) { dispatch(1, 0, 0); return; }
        try { newBinder.linkToDeath(new BinderDeathRecipient(newBinder, 2), 0); }
        catch (RemoteException e) { }
        Bundle args = new Bundle();
        args.putInt("shizuku:attach-api-version", 13);
        args.putString("shizuku:attach-package-name", packageName);
        // A failed attach is only logged; the binder stays set.
        try { IShizukuService.Stub.asInterface(newBinder).attachApplication(application, args); }
        catch (Exception e) { Log.w("ShizukuProvider", "attachApplication failed type=" + e.getClass().getSimpleName()); }
    }

    // The server interface, or ShizukuException while no live binder is held.
    public static IShizukuService service() throws ShizukuException {
        IBinder current = binder;
        // pingBinder is false once the server process has died, so a stale binder is rejected even
        // before handleBinder(null) arrives.
        if (current == null || !current.pingBinder()) throw new ShizukuException("Shizuku 未运行，请先启动 Shizuku", null);
        return IShizukuService.Stub.asInterface(current);
    }

    public static boolean isBinderAlive() {
        IBinder current = binder;
        return current != null && current.pingBinder();
    }

    public static boolean isServiceRunning() { return isBinderAlive(); }

    // Running and this app is allowed.
    public static boolean isServiceAvailable() throws RemoteException {
        IBinder current = binder;
        // checkSelfPermission is a remote call and can throw RemoteException.
        return current != null && current.pingBinder() && IShizukuService.Stub.asInterface(current).checkSelfPermission();
    }

    /**
     * The uid sent with bindApplication, else asked from the server (needs the permission); -1 when
     * unknown.
     */
    public static int getUid() {
        int current = uid;
        if (current != -1) return current;
        // A successful answer is cached in uid. Any failure, including ShizukuException when no
        // live binder is held, returns -1 without caching.
        try { return uid = service().getUid(); }
        catch (Exception e) { return -1; }
    }
}
