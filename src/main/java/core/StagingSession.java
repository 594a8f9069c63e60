/*
 * Keeps at most one Transfer in current, and the methods that change it are synchronized so begin,
 * writeChunk, commit, abort and close act on one consistent transfer. begin checks the declared
 * hash against the built-in one, prepares the folder and a temp file, and schedules a
 * BackgroundTask; writeChunk takes only the next contiguous chunk; commit verifies and renames.
 * Each lookup by id goes through transfer, which also ends a transfer that has outlived its
 * limits.
 */
package core;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.saf.BackgroundTask;
import app.saf.CopyTransaction;
import app.saf.FileCopier;
import app.saf.GameDirUtil;
import app.saf.OpenFileInfo;
import app.saf.StagedFiles;
import app.saf.Transfer;

/**
 * Receives one resource file at a time into the privileged staging folder: begin, chunks in
 * order, then commit, which checks length and hash and moves the file into place under its
 * package file name. A watchdog ends a transfer after 10 minutes, or 120 s without a chunk.
 */
public final class StagingSession {
    public final File dir;
    /**
     * Measured from startNanos; the separate 120 s idle limit is applied in isExpired.
     */
    public final long timeoutNanos = TimeUnit.MINUTES.toNanos(10);
    public Transfer current;

    public StagingSession(File dir) {
        this.dir = dir;
    }

    public synchronized String begin(String path, int length, String hash) throws ErrnoException, IOException {
        // The declared hash must equal the packaged hash for this resource index, so only known
        // content can be staged under that index.
        int index = StagedFiles.resourceIndex(path);
        if (!GameDirUtil.getPackageHash(index).equals(hash)) throw new IOException("内置文件校验失败");
        // Accepts 1 byte up to 64 MiB (67108864 bytes); zero or a negative length fails here.
        if (length < 1 || length > 64 * 1024 * 1024) throw new IOException("导入文件长度无效");
        // A new transfer replaces any unfinished one.
        if (current != null) expire(current);
        try {
            // Mode 0700 applies only when the folder is created now; an existing folder keeps its
            // mode, which the lstat check below enforces.
            Os.mkdir(dir.getAbsolutePath(), 0700);
        } catch (ErrnoException error) {
            if (error.errno != OsConstants.EEXIST) throw error;
        }
        // The folder must be a real directory of this uid, closed to group and others.
        StructStat stat = Os.lstat(dir.getAbsolutePath());
        // lstat does not follow links, so a symbolic link in place of the folder fails S_ISDIR;
        // mode 0750 fails the mask because 0750 & 0077 is 050.
        if (!OsConstants.S_ISDIR(stat.st_mode) || stat.st_uid != android.os.Process.myUid()
                || (stat.st_mode & 0077) != 0)
            throw new IOException("暂存目录权限无效");
        CopyTransaction transaction = new CopyTransaction();
        OpenFileInfo file;
        try {
            file = transaction.createTempFile(dir, ".stage-", 0600);
        } catch (IOException | ErrnoException error) {
            // The transaction is finished with the error before rethrowing; current is already
            // null, since any earlier transfer was expired above.
            transaction.finish(error);
            throw error;
        }
        current = new Transfer(index, length, hash, transaction, file);
        // Schedules a BackgroundTask for this session and this transfer id to run once after 120 s
        // on the shared scheduler.
        StagedFiles.scheduler.schedule(new BackgroundTask(this, current.id, 5), 120, TimeUnit.SECONDS);
        return current.id;
    }

    // The transfer named id, if it is still current and not expired.
    private Transfer transfer(String id) throws IOException {
        // Reads current once into a local, so the id test and the expiry both use the same object.
        Transfer transfer = current;
        if (transfer == null || !transfer.id.equals(id)) throw new IOException("文件传输已结束");
        if (isExpired(transfer)) {
            expire(transfer);
            throw new IOException("文件传输超时");
        }
        return transfer;
    }

    public synchronized void writeChunk(String id, int offset, byte[] data) throws ErrnoException, IOException {
        Transfer transfer = transfer(id);
        // Chunks must arrive in order with no gap or overlap: with length 100 and 60 written, only
        // offset 60 with at most 40 bytes passes.
        if (data == null || offset != transfer.written || data.length > transfer.length - offset)
            throw new IOException("文件分块无效");
        for (int done = 0; done < data.length; ) {
            // pwrite can write fewer bytes than asked, so the loop resumes from done at the
            // matching file offset; the long cast keeps offset plus done from overflowing.
            int wrote = Os.pwrite(transfer.file.descriptor, data, done, data.length - done, (long) offset + done);
            if (wrote <= 0) throw new IOException("文件分块写入不完整");
            done += wrote;
        }
        // Advanced only after every byte is written, so after a failed write the same offset is
        // still the one expected.
        transfer.written += data.length;
        transfer.lastActivityNanos = System.nanoTime();
    }

    public synchronized void commit(String id) throws Exception {
        Transfer transfer = transfer(id);
        OpenFileInfo file = transfer.file;
        // Checks both the counter and the real file size from fstat, so a file changed by another
        // writer is caught.
        if (transfer.written != transfer.length || Os.fstat(file.descriptor).st_size != transfer.length)
            throw new IOException("导入文件长度不符");
        if (!FileCopier.sha256Hex(file.descriptor, transfer.length).equals(transfer.hash))
            throw new IOException("导入文件校验失败");
        // Flushed before the rename, so the content is on disk by the time the file appears under
        // its final name.
        Os.fsync(file.descriptor);
        // The path must still name the file just hashed.
        FileCopier.verifyPathUnchanged(file.path, file.descriptor, file.stat);
        // rename replaces any file already at the package file name in dir.
        Os.rename(file.path.getAbsolutePath(), new File(dir, GameDirUtil.getPackageFileName(transfer.index)).getAbsolutePath());
        // Set before finish runs, so the renamed file is not handled as the temp file that
        // finishing removes.
        file.detached = true;
        current = null;
        transfer.transaction.finish(null);
    }

    // An id that is no longer current is ignored, so an abort after commit does nothing.
    public synchronized void abort(String id) throws IOException {
        if (current != null && current.id.equals(id)) expire(current);
    }

    public boolean isExpired(Transfer transfer) {
        long now = System.nanoTime();
        // nanoTime differences are unaffected by wall-clock changes; either 10 minutes since start
        // or 120 s since the last chunk ends the transfer.
        return now - transfer.startNanos >= timeoutNanos
                || now - transfer.lastActivityNanos >= TimeUnit.SECONDS.toNanos(120);
    }

    // Ends the transfer and removes its temp file.
    public synchronized void expire(Transfer transfer) throws IOException {
        // current is cleared only if it is still this transfer, so expiring an old one never drops
        // a newer one.
        if (current == transfer) current = null;
        transfer.transaction.finish(null);
    }

    public synchronized void close() throws IOException {
        if (current != null) expire(current);
    }
}
