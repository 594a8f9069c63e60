/*
 * Checks, for the first three known game packages, whether each is installed for the current
 * Android user and whether its data directory can be reached, either through SAF authorization or
 * by a probe in a chosen access mode. Each scan publishes an immutable DirectoryList into a
 * volatile cache field that the describe and status methods read later. Root-check outcomes
 * persist in shared preferences together with boot count and uptime, so a reboot marks them stale.
 * currentStatus throttles background probes, and statusText picks a label by access mode.
 */
package app.saf;

import core.GameResource;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DirectoryAccess {
    /**
     * One worker thread, so queued probes run one after another and never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final AtomicBoolean rootCheckRunning = new AtomicBoolean();
    /**
     * Set by compareAndSet in currentStatus; while it stays true, no further probe is queued.
     */
    public static final AtomicBoolean statusRequested = new AtomicBoolean();
    public static volatile DirectoryList safDirectories;
    public static volatile DirectoryList dataDirectories;
    public static volatile DirectoryList driverDirectories;
    public static volatile long nextRefreshTime;
    /**
     * Code 6 matches none of statusText's Shizuku cases, so it shows as still detecting until
     * something replaces it.
     */
    public static volatile StatusInfo status = new StatusInfo("正在检测连接状态…", 6, "正在核对系统服务、授权与导入连接。");

    public static DirectoryList scanSafDirectories(Context context) {
        if (context == null) throw new IllegalArgumentException("缺少应用上下文");
        SafAccess.appContext = context.getApplicationContext();
        ArrayList entries = new ArrayList();
        int count = 0;
        // Android user id derived from the app uid
        int userId = android.os.Process.myUid() / 100000;
        String[] packages = GameResource.knownPackages;
        // Only indexes 0 to 2 are read, so knownPackages must hold at least three names.
        for (int i = 0; i < 3; i++) {
            String packageName = packages[i];
            GameResource game = new GameResource(packageName, userId);
            boolean enabled = false;
            // Stays false when the package is missing for this user, because the lookup throws,
            // and also when it is installed but disabled.
            try { enabled = context.getPackageManager().getApplicationInfo(packageName, 0).enabled; }
            catch (Exception e) { }
            String error = SafAccess.getAuthorizationError(game);
            boolean authorized = error == null;
            String name = game.isDeltaForceGame() ? "三角洲 · " + GameResource.regionNameOf(packageName) : GameResource.regionNameOf(packageName);
            String detail;
            if (authorized) detail = "目录授权有效";
            else detail = error.replace('\n', ' ').replace('\r', ' ');
            // A 250-character error is cut to 180 characters plus an ellipsis, 181 in all.
            if (detail.length() > 180) detail = detail.substring(0, 180) + "…";
            // The suffix is appended even to an authorized detail, and such an entry is still left
            // out of count.
            if (!enabled) detail = TextUtil.concat(detail, " · 当前用户未安装游戏");
            if (authorized && enabled) ++count;
            entries.add(new GameEntry(name, detail, game.getDataRoot(), authorized, enabled));
        }
        DirectoryList result = new DirectoryList(entries, count);
        safDirectories = result;
        return result;
    }

    public static DirectoryList scanDirectories(int mode, Context context, boolean clearAlias) {
        if (!AccessMode.isValid(mode)) throw new IllegalArgumentException("访问方式无效");
        if (context == null) throw new IllegalArgumentException("缺少应用上下文");
        GameDirUtil.appContext = context.getApplicationContext();
        ArrayList entries = new ArrayList();
        int count = 0;
        // Android user id derived from the app uid
        int userId = android.os.Process.myUid() / 100000;
        boolean storageGranted = GameDirUtil.hasStoragePermission(context);
        String[] packages = GameResource.knownPackages;
        for (int i = 0; i < 3; i++) {
            String packageName = packages[i];
            // Interrupting the calling thread aborts the scan with an exception, so no partial
            // list is returned or cached.
            if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("目录检查已取消");
            GameResource game = new GameResource(packageName, userId);
            boolean enabled = false;
            try { enabled = context.getPackageManager().getApplicationInfo(packageName, 0).enabled; }
            catch (Exception e) { }
            String summary;
            if (enabled) summary = "待按游戏核对";
            else summary = "当前用户未安装游戏";
            String display = game.getDataRoot();
            boolean authorized = false;
            if (enabled && !storageGranted) summary = "基础存储权限未开启 · 开启后核对游戏目录";
            else if (enabled) {
                OperationResult result;
                // Only mode 4 with clearAlias clears the alias; a failure there becomes the result
                // and the probe is skipped.
                if (mode == 4 && clearAlias) {
                    OperationResult failure = null;
                    // Drop the stored directory alias before probing again
                    try {
                        GameDirUtil.checkAccessAllowed(game);
                        Context aliasContext = GameDirUtil.appContext;
                        if (aliasContext == null) throw new IOException("本机文件访问尚未初始化");
                        // apply writes the removal asynchronously, but the in-memory preferences
                        // already lack the key when the probe runs.
                        aliasContext.getSharedPreferences("local_directory_aliases", Context.MODE_PRIVATE).edit().remove(game.getInstanceKey()).apply();
                    } catch (Exception e) {
                        // getMessage may be null; the null status is later replaced by the pending
                        // text.
                        failure = new OperationResult(false, false, e.getMessage(), game.getDataRoot());
                    }
                    result = failure != null ? failure : GameDirUtil.probeTarget(game, 4);
                } else result = GameDirUtil.probeTarget(game, mode);
                authorized = result.success;
                summary = result.status;
                display = result.hint;
                // On success, the probe's own status text is discarded in favor of a fixed
                // message.
                if (authorized) summary = "实际目录可访问 · 导入前复核复制权限";
            }
            // Null or empty summary falls back to the pending text, so flattening and truncation
            // never see null.
            if (summary == null || summary.isEmpty()) summary = "待按游戏核对";
            summary = summary.replace('\n', ' ').replace('\r', ' ');
            if (summary.length() > 200) summary = summary.substring(0, 200) + "…";
            if (authorized && enabled) ++count;
            String name = game.isDeltaForceGame() ? "三角洲 · " + GameResource.regionNameOf(packageName) : GameResource.regionNameOf(packageName);
            entries.add(new GameEntry(name, summary, display == null ? game.getDataRoot() : display, authorized, enabled));
        }
        DirectoryList result = new DirectoryList(entries, count);
        // Mode 3 fills dataDirectories; every other valid mode, not only 4, overwrites
        // driverDirectories.
        if (mode == 3) dataDirectories = result;
        else driverDirectories = result;
        return result;
    }

    /**
     * Storage permission is checked before any cache, and modes other than 3 and 4 always give the
     * not-yet-checked text.
     */
    public static String describeDirectories(Context context, int mode) {
        if (!GameDirUtil.hasStoragePermission(context)) return "基础存储权限待开启";
        DirectoryList list = mode == 3 ? dataDirectories : mode == 4 ? driverDirectories : null;
        if (list == null) return "待按游戏核对实际目录";
        if (list.count == 0) return "尚未检测到可访问的游戏目录";
        return TextUtil.appendInt(new StringBuilder(), list.count, " 个游戏目录可访问 · 导入时复核");
    }

    /**
     * Elapsed realtime and boot count are saved with the outcome so that rootCheckState can tell
     * whether the device restarted since.
     */
    public static void recordRootCheck(Context context, String detail, boolean allowed) {
        SharedPreferences.Editor editor = context.getSharedPreferences("access_root_check", Context.MODE_PRIVATE).edit()
                .putBoolean("success", allowed)
                .putString("detail", detail == null ? "" : detail)
                .putLong("time", System.currentTimeMillis())
                .putLong("uptime", SystemClock.elapsedRealtime());
        int boot = -1;
        try { boot = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1); } catch (Exception e) { }
        editor.putInt("boot", boot).apply();
    }

    /**
     * Returns 0 when nothing is recorded, 3 when the record predates a reboot, otherwise 1 for a
     * recorded success and 2 for a failure.
     */
    public static int rootCheckState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("access_root_check", Context.MODE_PRIVATE);
        if (!prefs.contains("success")) return 0;
        int previousBoot = prefs.getInt("boot", -1);
        // Even with both boot counts unknown, uptime catches a reboot: a stored uptime of 500000
        // ms against a current elapsed realtime of 20000 ms gives 3.
        int currentBoot = -1;
        try { currentBoot = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1); } catch (Exception e) { }
        // A reboot since the last check invalidates the stored result
        if ((previousBoot >= 0 && currentBoot >= 0 && previousBoot != currentBoot)
                || SystemClock.elapsedRealtime() < prefs.getLong("uptime", 0L)) return 3;
        return prefs.getBoolean("success", false) ? 1 : 2;
    }

    /**
     * Queues at most one probe per second: a call at elapsed time 5000 with nextRefreshTime 0
     * queues one and moves the deadline to 6000, and later calls skip queuing while before 6000 or
     * while statusRequested is still set.
     */
    public static StatusInfo currentStatus(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (now >= nextRefreshTime && statusRequested.compareAndSet(false, true)) {
            nextRefreshTime = SystemClock.elapsedRealtime() + 1000L;
            executor.execute(new ProbeTask(context.getApplicationContext(), 0));
        }
        StatusInfo current = status;
        // A cached code 5 is rechecked on each call: with the bridge disconnected it drops to 4
        // when the service still answers, or to 1 when it doesn't or the check throws, and the
        // result is stored back into status.
        if (current.code == 5 && !ShizukuBridge.isConnected()) {
            boolean serviceAvailable = false;
            try { serviceAvailable = PermissionMonitor.isServiceAvailable(); }
            catch (Exception e) { }
            current = serviceAvailable
                ? new StatusInfo("已授权 · 导入服务待连接", 4, "导入连接已断开，请打开连接设置重新连接。")
                : new StatusInfo("服务未启动", 1, "Shizuku 已停止，请重新启动并连接。");
            status = current;
        }
        return current;
    }

    /**
     * Modes 1 to 4 describe their own cached checks; any other mode falls through to the Shizuku
     * status, the only path here that can schedule a probe.
     */
    public static String statusText(Context context) {
        int mode = AccessMode.getMode(context);
        if (mode == 1) {
            // A recorded failure (state 2) and no record (state 0) both show as waiting for a
            // check.
            String rootText = rootCheckState(context) == 1 ? "上次已授权" : (rootCheckState(context) == 3 ? "需重新检测" : "待检测");
            return "Root · " + rootText;
        }
        if (mode == 2) {
            String safText = safDirectories == null ? "待核对目录"
                    : (safDirectories.count > 0 ? TextUtil.appendInt(new StringBuilder(), safDirectories.count, " 个目录可用")
                        : "待授权目录");
            StringBuilder sb = new StringBuilder("SAF · ");
            sb.append(safText);
            return sb.toString();
        }
        if (mode == 3) return "Data 直读 · " + describeDirectories(context, 3);
        if (mode == 4) return "驱动授权 · " + describeDirectories(context, 4);
        StatusInfo info = currentStatus(context);
        if (info.code == 5) return "Shizuku · 已连接";
        if (info.code == 4) return "Shizuku · 待连接";
        if (info.code == 2) return "Shizuku · 待授权";
        if (info.code == 1) return "Shizuku · 未启动";
        if (info.code == 0) return "Shizuku · 未安装";
        if (info.code == 3) return "Shizuku · 服务身份无效";
        return "Shizuku · 正在检测";
    }
}
