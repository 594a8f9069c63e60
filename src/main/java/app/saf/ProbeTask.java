/*
 * Runs off the UI thread and does one of two jobs, chosen by kind. The status probe checks in
 * order whether the Shizuku binder is alive, whether this app holds the permission, which uid the
 * server runs as, and whether ShizukuBridge is connected, and stores the first StatusInfo that
 * matches. At the end it clears DirectoryAccess.statusRequested, so another probe can be
 * scheduled. The death job takes the dead BinderConnection out of the registry and notifies every
 * ServiceConnection it carried.
 */
package app.saf;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

/**
 * kind 0 probes Shizuku for the Context target and sets DirectoryAccess.status (codes 0..5 as
 * statusText reads them); a failed probe keeps the old status. kind 5 handles a died
 * BinderConnection target: it leaves ConnectionRegistry and its connections are told.
 */
public final class ProbeTask implements Runnable {
    public final Object target;
    public final int kind;

    public ProbeTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                BinderConnection died = (BinderConnection) target;
                ConnectionRegistry.removeConnection(died);
                // The loop runs over a copy, so it stays valid even if a callback changes
                // connections while the loop runs.
                for (ServiceConnection connection : died.connections.toArray(new ServiceConnection[0])) {
                    connection.onServiceDisconnected(died.component);
                }
                break;
            }
            default:
                try {
                    StatusInfo next;
                    if (!PermissionMonitor.isBinderAlive()) {
                        boolean installed = false;
                        // A missing package throws and is swallowed, which leaves installed false.
                        // A package that is present but disabled also counts as not installed, so
                        // both cases give code 0.
                        try { installed = ((Context) target).getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0).enabled; }
                        catch (Exception e) { }
                        next = installed ? new StatusInfo("服务未启动", 1, "Shizuku 已停止，请重新启动并连接。")
                                : new StatusInfo("未安装 Shizuku", 0, "请先安装 Shizuku，再按连接设置完成配对。");
                    } else if (!PermissionMonitor.service().checkSelfPermission()) {
                        next = new StatusInfo("服务已运行 · 待授权", 2, "请在 Shizuku 授权窗口中允许本应用。");
                    } else {
                        // The uid is also cached in PermissionMonitor.uid for other readers.
                        int uid = PermissionMonitor.uid = PermissionMonitor.service().getUid();
                        // The bridge service accepts only root (0) and shell (2000).
                        if (uid != 0 && uid != 2000) next = new StatusInfo("Shizuku 服务身份无效", 3, "Shizuku 以 uid " + uid + " 运行，请用 Root 或无线调试重新启动 Shizuku。");
                        else if (ShizukuBridge.isConnected()) next = new StatusInfo("已连接", 5, "导入服务已连接。");
                        else next = new StatusInfo("已授权 · 导入服务待连接", 4, "请打开连接设置连接导入服务。");
                    }
                    DirectoryAccess.status = next;
                } catch (Exception e) {
                    Log.w("VsToolBridge", "status probe failed type=" + e.getClass().getSimpleName());
                } finally {
                    // Lets currentStatus schedule the next probe.
                    DirectoryAccess.statusRequested.set(false);
                }
        }
    }
}
