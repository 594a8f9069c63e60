/*
 * One DeathRecipient class for three binders, dispatching by kind to the owner that must react
 * when its remote process dies.
 */
package app.saf;

import android.os.IBinder;

import com.Evdenia.BridgeConnection;

/**
 * kind 0: the bridge binder of a BridgeConnection died; 1: the service binder of a
 * BinderConnection died; 2: the Shizuku server binder died (ignored once a newer one is held).
 */
public final class BinderDeathRecipient implements IBinder.DeathRecipient {
    public final Object target;
    public final int kind;

    public BinderDeathRecipient(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void binderDied() {
        switch (kind) {
            case 0: ((BridgeConnection) target).fail("Shizuku 后台已退出，请重新连接"); break;
            case 1: ((BinderConnection) target).died(); break;
            default:
                // Checked under PermissionMonitor's lock, so a death notice for an old server
                // binder cannot clear a newer one that replaced it meanwhile.
                synchronized (PermissionMonitor.class) {
                    if (PermissionMonitor.binder == target) PermissionMonitor.handleBinder(null, null);
                }
        }
    }
}
