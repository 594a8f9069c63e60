/*
 * Packs the Shizuku permission check and the permission request into one Callable. Kind 0 throws
 * ShizukuException when the permission is missing; otherwise it caches the server uid in
 * PermissionMonitor.uid as well as returning it.
 */
package app.saf;

import java.util.concurrent.Callable;

import moe.shizuku.server.IShizukuService;

/**
 * kind 0 checks that Shizuku runs and allows this app, and returns the server uid. Any other kind
 * asks Shizuku for the permission with kind as request code; the answer reaches the
 * PermissionMonitor listeners.
 */
public final class ShizukuPermissionTask implements Callable<Object> {
    public final int kind;

    public ShizukuPermissionTask(int kind) { this.kind = kind; }

    @Override
    public Object call() throws Exception {
        IShizukuService service = PermissionMonitor.service();
        // A request only asks the server and returns null at once, without waiting for the answer.
        if (kind != 0) { service.requestPermission(kind); return null; }
        if (!service.checkSelfPermission()) throw new ShizukuException("Shizuku 尚未授权，请在连接设置中授权", null);
        return PermissionMonitor.uid = service.getUid();
    }
}
