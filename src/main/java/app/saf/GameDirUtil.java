/*
 * Holds the nine-slot resource table, file names with their expected SHA-256 hashes, and the
 * helpers every access mode shares: region lookup, asset listing, hashing, bounded reads, path and
 * permission checks, the in-process folder probe and the write/delete task. runDirectoryTask works
 * through a FileOps, so one routine drives both SAF and plain-file access, and it decides per slot
 * by comparing what is in the game folder with the table. appContext must be set before the
 * permission checks and probes, or they report no storage permission.
 */
package app.saf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import core.GameResource;

/**
 * The resource table and the game-folder work shared by every access mode.
 */
public abstract class GameDirUtil {
    // Set by DirectoryAccess.scanDirectories; read by the probes.
    public static volatile Context appContext;

    // Nine slots. Slot i belongs to region i % 3, so slots 0..2 are each region's main mod file.
    private static final String[] NAMES = {"cn_mod.pak", "tw_mod.pak", "gl_mod.pak",
            "cn_ui.pak", "tw_ui.pak", "gl_ui.pak", "cn_sound.pak", "tw_sound.pak", "gl_sound.pak"};
    /**
     * HASHES[i] belongs to NAMES[i] as lowercase hex, the form sha256Hex produces, so the two
     * arrays must stay in the same order.
     */
    private static final String[] HASHES = {
            "76590ccab159f8c85dcde70c50886f02c77ffaa466bc23f2530d281a58437f88",
            "0c012dc1ef1a6376ff1bd4bd91d3d2a6b77786d7e5882841b6125d9728c50fc6",
            "1d5082550a51532e7b753995bff10a6ba3854c6bce0907706db4b633e7038c68",
            "0ec48037b2b95000f2db53edd1d715c797fdf8a6794a2751228c7f48f8673b71",
            "ae3e2cf49384cb6e239b13b032e66becd70bf9e579ce6eb5708de707d81c8b0b",
            "b607146e676480338c4bbc7459510ff6e7953104b49736c8cca644d2caf736cf",
            "55ab6febe20cbaec8f5124fa2df718190d4e24f2a407e79b3803947f8aaead6e",
            "6227c75cdcbdfb8184fa74e0ebe97c5df607bb39106dfd7c7ae0aef050dd7f6c",
            "9c037652f07fad5a5d4e2ffaf788f95d6c92df7c290d5af7d26009629f56caf3"};

    /**
     * index must be 0..8; other values throw ArrayIndexOutOfBoundsException.
     */
    public static String getPackageFileName(int index) { return NAMES[index]; }

    public static String getPackageHash(int index) { return HASHES[index]; }

    // The single mod file that inplace and FileCopyCommand copy: the region's main slot.
    public static String getPackageFileNameFor(GameResource game) { return NAMES[regionForPackage(game.packageName)]; }

    /**
     * e.g. slot 4 matches a region-1 package because 4 % 3 is 1; an unknown package gives -1 and
     * never matches.
     */
    public static boolean matchesRegion(GameResource game, int index) {
        return index >= 0 && index < 9 && index % 3 == regionForPackage(game.packageName);
    }

    public static boolean isSupportedRegion(int region) { return region >= 0 && region < 3; }

    // A region is known once it has resource files.
    public static boolean isKnownRegion(int regionId) { return listResources(regionId)[0].length > 0; }

    // The three games are regions 0..2; the private game shares region 0.
    public static int regionForPackage(String packageName) {
        // The position in knownPackages sets the region as position % 3, so positions 0, 3 and 6
        // would all be region 0.
        int index = Arrays.asList(GameResource.knownPackages).indexOf(packageName);
        return index < 0 ? -1 : index % 3;
    }

    /**
     * [0] the region's asset paths, [1] their file names in the staging and game folders.
     */
    public static String[][] listResources(int regionId) {
        // e.g. region 1 yields mods/tw_mod.pak, mods/tw_ui.pak, mods/tw_sound.pak and the bare
        // names; a region outside 0..2 yields two empty arrays.
        ArrayList<String> assets = new ArrayList<>(), names = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            if (index % 3 != regionId) continue;
            assets.add("mods/" + NAMES[index]);
            names.add(NAMES[index]);
        }
        return new String[][]{assets.toArray(new String[0]), names.toArray(new String[0])};
    }

    // "ABSENT" stands for a missing file.
    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        if (data == null) return "ABSENT";
        // %064x pads to 64 hex digits because BigInteger drops leading zeros; signum 1 keeps the
        // digest positive.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    // Reads the stream to its end and closes it; more than 64 MiB is refused.
    public static byte[] readStreamLimited(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream even when the size check throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Checked before each write, so the buffer never passes 64 MiB; exactly 64 MiB is
                // still accepted.
                if (out.size() + read > 64 * 1024 * 1024) throw new IOException("文件超过 64 MiB");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    // Rejects empty, ".", ".." and absolute parts.
    public static void checkRelativePath(String path) throws IOException {
        // The limit -1 keeps trailing empty parts, so "a/", "/a" and "" all fail on an empty part.
        for (String part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("路径无效：" + path);
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // AccessActivity waits for request code 71.
    public static void requestStoragePermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 71);
    }

    /**
     * This app's own process may touch the game folder only with storage permission, and never
     * the app-private folder, which needs Root.
     */
    public static void checkAccessAllowed(GameResource game) throws IOException {
        if (game.isLenovoPackage()) throw new IOException("应用私有目录需要 Root 权限");
        Context context = appContext;
        if (context == null || !hasStoragePermission(context)) throw new IOException("基础存储权限未开启");
    }

    /**
     * Lists the game folder from this process (mode 3 Data direct, 4 driver). Driver mode tries
     * the saved compatible path first, then the real path and the primary-storage alias, and saves
     * the first that lists. The hint is the path that was probed.
     */
    public static OperationResult probeTarget(GameResource game, int mode) {
        Context context = appContext;
        // Computed apart from the checks so every result, failed or not, reports the permission
        // state.
        boolean storage = context != null && hasStoragePermission(context);
        String root = game.getDataRoot();
        try {
            checkAccessAllowed(game);
            // context is not null here, because checkAccessAllowed above throws when it is.
            SharedPreferences aliases = context.getSharedPreferences("local_directory_aliases", Context.MODE_PRIVATE);
            // Data direct tries only the real root; driver tries the saved alias first, which
            // defaults to root, so root may be tried twice.
            String[] candidates = mode != 4 ? new String[]{root} : new String[]{
                    aliases.getString(game.getInstanceKey(), root), root,
                    "/storage/self/primary/Android/data/" + game.packageName + "/files"};
            for (String candidate : candidates) {
                File dir = new File(candidate);
                // list() returning null means the folder exists but cannot be read, so it is
                // skipped like a missing one.
                if (!dir.isDirectory() || dir.list() == null) continue;
                // Saving the path that listed makes it the first candidate next time for this
                // instance.
                if (mode == 4) aliases.edit().putString(game.getInstanceKey(), candidate).apply();
                return new OperationResult(true, storage, "游戏目录可访问", candidate);
            }
            // On failure the hint stays the real root, and the message separates a refused folder
            // from one not yet created.
            return new OperationResult(false, storage, new File(root).exists()
                    ? "系统拒绝访问游戏目录" : "未找到游戏目录，请先启动一次游戏", root);
        } catch (Exception error) {
            // Any exception, such as a failed permission check, becomes a failed result with its
            // message instead of propagating.
            return new OperationResult(false, storage, error.getMessage(), root);
        }
    }

    /**
     * "write" copies each staged file of the region into the game folder unless it already holds
     * that content; "delete" removes only files that still hash to the imported content and keeps
     * every other file and folder. Each copy or delete passes the hash just read, so a file that
     * changes in between is left alone.
     */
    public static void runDirectoryTask(FileOps files, File staging, String instanceKey, int region,
                                        String operation, CancelToken cancel) throws Exception {
        boolean write = "write".equals(operation);
        // Only regions with resource files and only the two operations pass; e.g. region 3 or
        // "copy" fail before anything is touched.
        if (!isKnownRegion(region) || !write && !"delete".equals(operation)) throw new IOException("目录任务无效");
        // Visits the region's three slots, e.g. region 2 gives slots 2, 5 and 8.
        for (int index = region; index < 9; index += 3) {
            // Cancellation is checked before each slot, so a cancel takes effect between files,
            // not in the middle of one.
            cancel.checkCancelled();
            String path = GameResource.modDir + "/" + NAMES[index];
            // A null from read hashes to "ABSENT", which equals no table hash, so write copies
            // that slot and delete skips it.
            String current = sha256Hex(files.read(path));
            // Write skips a file that already has the expected hash, so a repeated import changes
            // nothing; the source is the staged file of the same name.
            if (write && !current.equals(HASHES[index])) files.copy(new File(staging, NAMES[index]), path, HASHES[index], current);
            else if (!write && current.equals(HASHES[index])) files.delete(path, current);
        }
    }
}
