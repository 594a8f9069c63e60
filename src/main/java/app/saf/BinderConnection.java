/*
 * Receives service-connection callbacks as a binder stub and hands each one to the main thread.
 * connected posts a task carrying the binder and links a death recipient to it. died posts a task
 * only on its first call, because dead is set and never cleared here.
 */
package app.saf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashSet;

import moe.shizuku.server.IShizukuServiceConnection;

public final class BinderConnection extends IShizukuServiceConnection.Stub {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ComponentName component;
    public final HashSet<ServiceConnection> connections = new HashSet<>();
    public boolean dead = false;

    public BinderConnection(BindOptions options) {
        this.component = options.component;
    }

    @Override
    public final void connected(IBinder binder) {
        mainHandler.post(new BackgroundTask(this, binder, 4));
        // A RemoteException, which linkToDeath throws when the binder is already dead, is ignored,
        // so no recipient is linked but the task above stays posted.
        try { binder.linkToDeath(new BinderDeathRecipient(this, 1), 0); }
        catch (RemoteException e) { }
    }

    @Override
    public final void died() {
        if (dead) return;
        dead = true;
        mainHandler.post(new ProbeTask(this, 5));
    }
}
