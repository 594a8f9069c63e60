/*
 * Maps built-in asset paths to their table slots and checks their content hashes. It also owns the
 * single scheduler thread, which runs staging watchdogs one after another.
 */
package app.saf;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The resource files shipped as assets under mods/, and the scheduler of the staging watchdogs.
 */
public abstract class StagedFiles {
    // Daemon thread, so a pending watchdog never keeps the service process alive.
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "staging-watchdog");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The table slot of an asset path such as "mods/cn_mod.pak"; any other path throws.
     */
    public static int resourceIndex(String assetPath) throws IOException {
        // Slots 0 to 8 are tried in order, and the whole path is compared with "mods/" plus each
        // slot's package file name.
        for (int index = 0; index < 9; index++)
            if (("mods/" + GameDirUtil.getPackageFileName(index)).equals(assetPath)) return index;
        throw new IOException("未知的内置文件：" + assetPath);
    }

    public static void verifyEmbeddedFile(String path, String hash, byte[] data) throws IOException, NoSuchAlgorithmException {
        // The hex SHA-256 must equal hash exactly, case included. Null data fails the same way as
        // a mismatch does.
        if (data == null || !GameDirUtil.sha256Hex(data).equals(hash)) throw new IOException("内置文件校验失败：" + path);
    }
}
