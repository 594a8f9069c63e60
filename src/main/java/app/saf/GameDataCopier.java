/*
 * Carries out mod import and removal in the access mode given to setAccessMode, which must run
 * first because every method reads the static context and mode it stores. ensureAccess checks a
 * game's folder before work; runTask reads the region's assets, stages them, then either sends a
 * BundleCommand line to a shell (Shizuku through ShizukuBridge, Root through su) or runs
 * GameDirUtil.runDirectoryTask here over a FileOps. cancelTask drops a marker file the task looks
 * for. shell and check turn a process result into an "OK\n"/"ERROR\n" reply and then into output
 * or an IOException.
 */
package app.saf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import com.Evdenia.FileCopyCommand;

import core.GameResource;

/**
 * Copies the resource files into a game folder, or removes them, through the chosen access mode.
 * Shizuku (0) and Root (1) run BundleCommand as a separate process over staged files; SAF (2),
 * Data direct (3) and driver (4) run the same directory task in this process.
 */
public abstract class GameDataCopier {
    /**
     * volatile so other threads see the latest values without locking.
     */
    public static volatile Context context;
    public static volatile int mode;

    public static void setAccessMode(Context ctx, int accessMode) {
        if (!AccessMode.isValid(accessMode)) throw new IllegalArgumentException("访问方式无效");
        // The application context is kept so holding it in static fields does not retain an
        // Activity.
        Context app = ctx.getApplicationContext();
        context = app;
        mode = accessMode;
        SafAccess.appContext = app;
        GameDirUtil.appContext = app;
    }

    // The folder BundleCommand or the local task stages into, and where CancelCheck looks.
    private static File stagingDir() {
        // Shizuku's staging folder depends on PermissionMonitor.getUid() being 0; SAF, Data direct
        // and driver stage under the app's own files/staging.
        return mode == 0 ? new File(PermissionMonitor.getUid() == 0
                ? "/data/local/tmp/vstool_auto_shizuku_root_v1" : "/data/local/tmp/vstool_auto_v1")
                : mode == 1 ? new File("/data/local/tmp/vstool_auto_root_v1") : new File(context.getFilesDir(), "staging");
    }

    /**
     * Checks that the game's mod folder exists (else GameDirException: start the game once) and
     * that the mode can write the game's mod file there.
     */
    public static void ensureAccess(GameResource game, int regionId) throws Exception {
        // The region must be 0..2 and match the game's package; an unknown package maps to region
        // -1 and never matches.
        if (!GameDirUtil.isSupportedRegion(regionId) || !GameDirUtil.matchesRegion(game, regionId))
            throw new IOException("目录包与游戏不匹配");
        // rel is the region's main mod file under the game folder, e.g. modDir + "/cn_mod.pak" for
        // a region-0 package.
        String rel = GameResource.modDir + "/" + GameDirUtil.getPackageFileNameFor(game);
        switch (mode) {
            case 0:
                // Connects first, since the following shell call goes through the bridge.
                ShizukuBridge.connect(context);
                // falls through: both modes check the folder with the shell
            case 1: {
                // The script exits 3 with NO_GAME_DIR when the folder is missing; in Root mode it
                // then runs FileCopyCommand probe in the same su session.
                String reply = shell("[ -d " + quote(game.getModPath()) + " ] || { echo NO_GAME_DIR; exit 3; }"
                        + (mode == 1 ? "; " + command("FileCopyCommand", "probe", game.packageName, game.userId, "", "", "") : ""), 30);
                // Tested before check, so a missing folder becomes GameDirException rather than a
                // plain IOException.
                if (reply.contains("NO_GAME_DIR")) throw new GameDirException(game);
                String out = check(reply);
                // Shizuku probes through ShizukuBridge.copyModFile; Root judges the last output
                // line of its own probe with checkCopyResult.
                if (mode == 0) ShizukuBridge.copyModFile("probe", game, "", "");
                else FileCopyCommand.checkCopyResult("probe", out.substring(out.lastIndexOf('\n') + 1).trim());
                return;
            }
            case 2:
                // A false result from ensureParentDirs is treated as a missing game folder.
                if (!new SafFileStore(context, game).ensureParentDirs(rel, false)) throw new GameDirException(game);
                return;
            default: {
                GameDirUtil.checkAccessAllowed(game);
                OperationResult probe = GameDirUtil.probeTarget(game, mode);
                // A data root that exists but cannot be listed is an access problem carrying the
                // probe's message; a missing one asks the user to start the game.
                if (!probe.success) throw new File(game.getDataRoot()).exists() ? new IOException(probe.status) : new GameDirException(game);
                File target = new File(probe.hint, rel);
                // A missing mod folder under the listed root is treated the same as a missing game
                // folder.
                if (!target.getParentFile().isDirectory()) throw new GameDirException(game);
                FileCopier.tryCopy(target);
            }
        }
    }

    /**
     * operation "write" stages the region's files and copies them in; "delete" removes the
     * imported ones. progress (may be null) gets percentages while files are staged.
     */
    public static void runTask(GameResource game, int region, String operation, String marker, IntConsumer progress) throws Exception {
        // Only "write" has assets; for "delete" the staging loop is skipped.
        String[] assets = "write".equals(operation) ? GameDirUtil.listResources(region)[0] : new String[0];
        File staging = stagingDir();
        File local = new File(context.getFilesDir(), "staging");
        // Shizuku sends files to the bridge and needs no local folder; every other mode writes
        // them into local first, Root then copying them on with cp.
        if (mode == 0) ShizukuBridge.connect(context);
        else if (!local.isDirectory() && !local.mkdirs()) throw new IOException("无法创建暂存目录");
        StringBuilder copies = new StringBuilder();
        for (int i = 0; i < assets.length; i++) {
            // Each asset is read whole, up to readStreamLimited's 64 MiB, before it is staged.
            byte[] data = GameDirUtil.readStreamLimited(context.getAssets().open(assets[i]));
            int index = StagedFiles.resourceIndex(assets[i]);
            if (mode == 0) ShizukuBridge.importFile(assets[i], data);
            else {
                // verifyEmbeddedFile gets the table hash of the asset's slot together with the
                // bytes, before anything is written into local.
                StagedFiles.verifyEmbeddedFile(assets[i], GameDirUtil.getPackageHash(index), data);
                File file = new File(local, GameDirUtil.getPackageFileName(index));
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
                // Root mode copies these quoted paths into its own staging folder with one cp.
                copies.append(' ').append(quote(file.getPath()));
            }
            // Progress runs from 10 to 90; e.g. with 3 assets it reports 36, 63 and 90 after each
            // file.
            if (progress != null) progress.accept(10 + 80 * (i + 1) / assets.length);
        }
        // The same BundleCommand line serves both shell modes; the in-process modes never use it.
        String task = command("BundleCommand", operation, game.packageName, game.userId, region, staging.getPath(), marker);
        if (mode == 0) checkBundle(shell(task, 90));
        else if (mode == 1) {
            // The root staging folder must be root's own and closed to others (FileCopyCommand).
            String dir = quote(staging.getPath());
            // Every step is joined with &&, so a failed mkdir, chown, chmod or cp stops before
            // BundleCommand runs; with nothing staged, as for delete, the cp step is left out.
            checkBundle(shell("mkdir -p " + dir + " && chown 0:0 " + dir + " && chmod 700 " + dir
                    + (copies.length() > 0 ? " && cp -f" + copies + " " + dir + "/" : "") + " && " + task, 90));
        } else {
            // SAF works through the granted document tree; Data direct and driver use plain files
            // under the root probeTarget found, with local as their staging folder.
            FileOps files = mode == 2 ? new SafFileStore(context, game)
                    : new SafeFileOps(new File(probeRoot(game)), local, game.isLenovoPackage());
            // CancelCheck is given the same folder and marker that cancelTask writes into for
            // these modes.
            GameDirUtil.runDirectoryTask(files, local, game.getInstanceKey(), region, operation, new CancelCheck(local, marker));
        }
    }

    // The folder Data direct or driver mode reaches the game's files through.
    private static String probeRoot(GameResource game) throws IOException {
        OperationResult probe = GameDirUtil.probeTarget(game, mode);
        if (!probe.success) throw new IOException(probe.status);
        return probe.hint;
    }

    // Drops cancel-<marker> in the staging folder, where CancelCheck looks for it.
    public static void cancelTask(GameResource game, String marker) throws Exception {
        File file = new File(stagingDir(), "cancel-" + marker);
        // For the shell modes the marker is created through the same shell that runs the task;
        // otherwise createNewFile returning false is fine when the file already exists, e.g. after
        // a second cancel.
        if (mode < 2) check(shell("touch " + quote(file.getPath()), 10));
        else if (!file.createNewFile() && !file.exists()) throw new IOException("无法取消任务");
    }

    public static void launchGame(GameResource game) throws Exception {
        Context ctx = context;
        // The Android user id is uid / 100000, e.g. uid 1010123 is user 10; a game in this app's
        // own user starts through its launch intent.
        if (game.userId == android.os.Process.myUid() / 100000) {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(game.packageName);
            if (intent == null) throw new IOException("未找到游戏启动入口");
            // NEW_TASK is needed because ctx is the application context, not an Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // Another user's copy (work profile or clone) starts through LauncherApps.
        UserHandle user = UserHandle.getUserHandleForUid(game.userId * 100000);
        LauncherApps apps = ctx.getSystemService(LauncherApps.class);
        List<LauncherActivityInfo> list = apps.getActivityList(game.packageName, user);
        if (list.isEmpty()) throw new IOException("未找到游戏启动入口");
        // The first launcher activity listed is the one started.
        apps.startMainActivity(list.get(0).getComponentName(), user, null, null);
    }

    /**
     * Runs a shell script through the Shizuku bridge (mode 0) or su (mode 1). The reply is "OK\n"
     * or "ERROR\n" plus the merged output, as BridgeService.run answers.
     */
    private static String shell(String script, int seconds) throws Exception {
        if (mode == 0) return ShizukuBridge.runCommand(script, seconds);
        // stderr is merged into stdout, so the reply text holds both.
        Process process = new ProcessBuilder("su", "-c", script).redirectErrorStream(true).start();
        // stdin is closed at once so the script never waits for input.
        process.getOutputStream().close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Output is read on another thread so a full pipe cannot stall the process while waitFor
        // is waiting.
        Thread reader = new Thread(new BackgroundTask(process, bytes, 0), "root-output");
        reader.start();
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("Root 操作超时");
        }
        // Gives the reader up to a second after exit to reach the end of the stream.
        reader.join(1000);
        // Locked because the reader thread writes into bytes.
        synchronized (bytes) {
            return (process.exitValue() == 0 ? "OK\n" : "ERROR\n") + bytes.toString("UTF-8");
        }
    }

    // The output of a successful reply; a failed one becomes an IOException with its text.
    private static String check(String reply) throws IOException {
        // e.g. "OK\ndone\n" yields "done".
        if (reply != null && reply.startsWith("OK\n")) return reply.substring(3).trim();
        // Leading "ERROR\n" lines are stripped, e.g. "ERROR\nERROR\nno space" gives "no space"; an
        // empty remainder gets a generic message.
        String text = reply == null ? "" : reply.replaceFirst("^(ERROR\\n)+", "").trim();
        throw new IOException(text.isEmpty() ? "后台操作失败" : text);
    }

    private static void checkBundle(String reply) throws IOException {
        // The output must end with BUNDLE_OK, so a run that exits 0 but prints nothing or stops
        // early is still rejected.
        if (!check(reply).endsWith("BUNDLE_OK")) throw new IOException("目录任务未确认完成");
    }

    // A command line that runs one of the app's command-line mains with app_process.
    private static String command(String main, Object... args) {
        // CLASSPATH points at this app's APK so app_process can load the named main class from it.
        StringBuilder line = new StringBuilder("CLASSPATH=").append(quote(context.getApplicationInfo().sourceDir))
                .append(" /system/bin/app_process /system/bin com.Evdenia.").append(main);
        // Each argument, numbers included, is quoted as a string.
        for (Object arg : args) line.append(' ').append(quote(String.valueOf(arg)));
        return line.toString();
    }

    /**
     * Single-quote shell quoting: each ' becomes '\'' , e.g. it's becomes 'it'\''s'.
     */
    private static String quote(String text) { return "'" + text.replace("'", "'\\''") + "'"; }
}
