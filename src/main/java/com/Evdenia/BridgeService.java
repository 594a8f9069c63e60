/*
 * Runs as a binder service under a Shizuku identity (uid 0 or 2000) and serves shell commands, a
 * self-shutdown, in-place copies of a known package file into a game's mod path, and chunked
 * staging of built-in package files. The staging calls share one StagingSession that openSession
 * creates when first needed and reuses while the uid stays the same. For a transfer id, stageBegin
 * must come before stageChunk and stageCommit, and stageAbort cleans the transfer up. inplace and
 * run answer with text starting "OK\n" or "ERROR\n", while the staging methods rethrow failures as
 * IllegalStateException carrying the message. Most entry points are synchronized on the service,
 * and copies are also serialized on FileCopier.class.
 */
package com.Evdenia;

import android.os.Parcel;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.saf.BackgroundTask;
import app.saf.FileCopier;
import app.saf.GameDirUtil;
import core.GameResource;
import app.saf.StagedFiles;
import core.StagingSession;
import app.saf.TextUtil;

public final class BridgeService extends IBridge.Stub {
    static {
        NO_FLAGS = 0;
    }
    public static final int NO_FLAGS;

    /**
     * Shared by every stage* call and replaced by openSession when the process uid differs from
     * sessionUid.
     */
    public StagingSession session;
    /**
     * -1 means no session has been opened yet; otherwise it holds 0 or 2000.
     */
    public int sessionUid = -1;

    /**
     * Rejects a file that is not strictly below parent by string prefix or that has /../ or /./ in
     * its path. The added slash stops /data/a from matching /data/ab. It then lstats every
     * ancestor up to the filesystem root and requires a real directory each time, so a symbolic
     * link in the chain fails because lstat does not follow it. A missing ancestor makes lstat
     * throw ErrnoException.
     */
    public static void checkCopyPath(File file, File parent) throws ErrnoException, IOException {
        String parentPath = parent.getAbsolutePath(), filePath = file.getAbsolutePath();
        if (!filePath.startsWith(parentPath + "/") || filePath.contains("/../") || filePath.contains("/./"))
            throw new IOException("复制路径无效");
        for (File directory = file.getParentFile(); directory != null; directory = directory.getParentFile())
            if (!OsConstants.S_ISDIR(Os.lstat(directory.getAbsolutePath()).st_mode))
                throw new IOException("复制目录不存在或不是安全目录");
    }

    /**
     * Returns the cached session when it was opened for the same uid. Otherwise it closes the old
     * session and opens a new one over the staging directory for this uid, with root getting its
     * own path. Any uid other than 0 (root) or 2000 (shell) throws.
     */
    public StagingSession openSession() throws IOException {
        int uid = android.os.Process.myUid();
        if (uid != 0 && uid != 2000) throw new IOException("Shizuku 权限身份不受支持");
        if (session != null && sessionUid == uid) return session;
        if (session != null) session.close();
        session = new StagingSession(new File(uid == 0
                ? "/data/local/tmp/vstool_auto_shizuku_root_v1" : "/data/local/tmp/vstool_auto_v1"));
        sessionUid = uid;
        return session;
    }

    @Override
    public synchronized void destroy() {
        if (session != null) try { session.close(); } catch (IOException ignored) { }
        System.exit(0);
    }

    @Override
    public String identity() {
        return TextUtil.buildIdentity(android.os.Process.myUid(),
                "bridge:5:evdenia:1:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:7678eb658748c0dd2ecb16fcfa4db38390c5df9704f9ebb630358e7aa4adc8ed:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:41854398227c32b77fdbf673c62e123f4afda3de95deaea2b7e7a68e46258ac5:0a76954735cf4271f037dae4b840c390f57aad22798ac38787d68e1772d842de:");
    }

    /**
     * The target package file is resolved inside the game's mod path and checked against the
     * game's data root before any operation runs. "probe" needs all three optional arguments null
     * or empty and reports what FileCopier.tryCopy returns. "write" picks a staged source by name
     * and hash, requires inputHash to be absent, and copies with verification. Any exception,
     * including a failed argument check, becomes an "ERROR\n" reply.
     */
    @Override
    public synchronized String inplace(String operation, String id, int userId,
                                       String stagedPath, String expectedHash,
                                       String inputHash) {
        try {
            int uid = android.os.Process.myUid();
            if (uid != 0 && uid != 2000) throw new IOException("Shizuku 权限身份不受支持");
            GameResource resource = new GameResource(id, userId);
            File file = new File(resource.getModPath(), GameDirUtil.getPackageFileNameFor(resource));
            checkCopyPath(file, new File(resource.getDataRoot()));
            if ("probe".equals(operation)) {
                if ((stagedPath != null && !stagedPath.isEmpty()) || (expectedHash != null && !expectedHash.isEmpty()) || (inputHash != null && !inputHash.isEmpty()))
                    throw new IOException("原位检查参数无效");
                return "OK\n" + FileCopier.tryCopy(file);
            }
            // Uses the same uid-dependent directory as openSession, so a file staged through the
            // stage* calls is found here.
            File staging = new File(uid == 0
                    ? "/data/local/tmp/vstool_auto_shizuku_root_v1" : "/data/local/tmp/vstool_auto_v1");
            if (!"write".equals(operation) && !"restore".equals(operation))
                throw new IOException("原位操作无效");
            File source = null;
            // Checks all 9 package slots. A slot matches when stagedPath equals its file name or
            // its full staged path, expectedHash equals its hash, and it fits the game's region. A
            // later match replaces an earlier one.
            for (int index = 0; index < 9; index++) {
                File candidate = new File(staging, GameDirUtil.getPackageFileName(index));
                if ((GameDirUtil.getPackageFileName(index).equals(stagedPath)
                        || candidate.getAbsolutePath().equals(stagedPath))
                        && GameDirUtil.getPackageHash(index).equals(expectedHash)
                        && "write".equals(operation) && GameDirUtil.matchesRegion(resource, index))
                    source = candidate;
            }
            // For write, null and the empty string both count as an absent input hash.
            if ("write".equals(operation) && inputHash != null && !inputHash.isEmpty())
                throw new IOException("原位写入参数无效");
            if ("restore".equals(operation)) throw new IOException("当前文件不是已知 Mod，未覆盖");
            if (source == null) throw new IOException("原位载荷路径或校验值无效");
            // The chosen source goes through the same path and lstat rules as the target, with the
            // staging directory as its required parent.
            checkCopyPath(source, staging);
            String result;
            // The lock is on the class object, so it orders copies only within this process.
            synchronized (FileCopier.class) {
                result = FileCopier.copyVerified(file, source, staging, expectedHash, inputHash, false);
            }
            return "OK\n" + result;
        } catch (Exception error) {
            // A null message falls back to a generic text, so the reply always has a second line.
            return "ERROR\n" + (error.getMessage() == null ? "MOD 文件复制失败" : error.getMessage());
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Dedicated transaction code that shuts the service down
        if (code == TRANSACTION_destroy) {
            destroy();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public String run(String script, int timeoutSeconds) {
        try {
            int uid = android.os.Process.myUid();
            if (uid != 0 && uid != 2000) throw new IOException("Shizuku 权限身份不受支持");
            Process process = new ProcessBuilder("/system/bin/sh", "-c", script)
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Thread reader = new Thread(new BackgroundTask(process, bytes, 0));
            reader.start();
            if (!process.waitFor(Math.max(1, Math.min(timeoutSeconds, 90)), TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("操作超时");
            }
            // Waits at most one more second for the reader after the process exits, and anything
            // it collects later is left out.
            reader.join(1000);
            String output;
            // The buffer is shared with the reader thread, which may still be running if the join
            // timed out.
            synchronized (bytes) {
                output = bytes.toString("UTF-8");
            }
            // The prefix reflects only the exit code; the captured output follows either way.
            return (process.exitValue() == 0 ? "OK\n" : "ERROR\n") + output;
        } catch (Exception error) {
            return TextUtil.describeError(error, new StringBuilder("ERROR\n"));
        }
    }

    @Override
    public synchronized void stage(String resourcePath, byte[] content) {
        try {
            if (content == null || content.length > 131072)
                throw new IOException("请分块传输导入文件");
            String hash = GameDirUtil.getPackageHash(StagedFiles.resourceIndex(resourcePath));
            String transferId = stageBegin(resourcePath, content.length, hash);
            try {
                stageChunk(transferId, 0, content);
                stageCommit(transferId);
            } finally {
                stageAbort(transferId);
            }
        } catch (Exception error) {
            throw new IllegalStateException(error.getMessage());
        }
    }

    @Override
    public synchronized void stageAbort(String transferId) {
        try { openSession().abort(transferId); }
        catch (Exception error) { throw new IllegalStateException(error.getMessage()); }
    }

    @Override
    public synchronized String stageBegin(String resourcePath, int expectedLength,
                                          String expectedHash) {
        try {
            StagingSession staging = openSession();
            String hash = GameDirUtil.getPackageHash(StagedFiles.resourceIndex(resourcePath));
            if (!hash.equals(expectedHash)) throw new IOException("内置文件校验失败");
            return staging.begin(resourcePath, expectedLength, hash);
        } catch (Exception error) {
            throw new IllegalStateException(error.getMessage());
        }
    }

    @Override
    public synchronized void stageChunk(String transferId, int offset, byte[] content) {
        try { openSession().writeChunk(transferId, offset, content); }
        catch (Exception error) { throw new IllegalStateException(error.getMessage()); }
    }

    @Override
    public synchronized void stageCommit(String transferId) {
        try { openSession().commit(transferId); }
        catch (Exception error) { throw new IllegalStateException(error.getMessage()); }
    }
}
