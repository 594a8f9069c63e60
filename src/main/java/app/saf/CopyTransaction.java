/*
 * Collects the file descriptors and temp files one copy opens so they can all be released in one
 * place. open and createTempFile register what they create; the caller later calls finish once,
 * with the copy's exception or null, and may mark an OpenFileInfo detached to keep that file.
 * finish empties both lists, so nothing is closed or removed twice.
 */
package app.saf;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Tracks the descriptors and temp files of one copy. finish closes them all and removes every
 * temp file that is not detached.
 */
public final class CopyTransaction {
    public final ArrayList<FileDescriptor> descriptors = new ArrayList<>();
    public final ArrayList<OpenFileInfo> tempFiles = new ArrayList<>();

    public FileDescriptor open(File file, int flags, int mode) throws ErrnoException {
        FileDescriptor descriptor = Os.open(file.getAbsolutePath(), flags, mode);
        descriptors.add(descriptor);
        return descriptor;
    }

    /**
     * Creates prefix + a random name in dir with O_EXCL and no link following.
     */
    public OpenFileInfo createTempFile(File dir, String prefix, int mode) throws ErrnoException, IOException {
        File path = new File(dir, prefix + UUID.randomUUID());
        FileDescriptor descriptor;
        try {
            descriptor = open(path, FileCopier.CREATE_FLAGS, mode);
        } catch (ErrnoException error) {
            // Wraps the errno failure with the folder name so the message says which directory
            // refused the file.
            throw new ResourceIOException("目录无法新建文件：" + dir, error);
        }
        // Registered before fstat, so the file is removed even if fstat fails.
        OpenFileInfo info = new OpenFileInfo(path, descriptor, null);
        tempFiles.add(info);
        // The stat taken here is the identity finish compares against before removing the path.
        info.stat = Os.fstat(descriptor);
        return info;
    }

    /**
     * A temp file is removed only while its path still names the file that was created. Cleanup
     * errors are added to failure, or thrown when there is none.
     */
    public void finish(Exception failure) throws IOException {
        Exception error = null;
        // Every descriptor is closed even if an earlier close fails; only the first error is kept.
        for (FileDescriptor descriptor : descriptors) {
            try { Os.close(descriptor); } catch (Exception e) { if (error == null) error = e; }
        }
        descriptors.clear();
        for (OpenFileInfo info : tempFiles) {
            if (info.detached) continue;
            try {
                String path = info.path.getAbsolutePath();
                StructStat current = Os.lstat(path);
                // Without a stored stat there is no identity to compare, so the path is removed
                // anyway.
                if (info.stat == null || FileCopier.isSameFile(current, info.stat)) Os.remove(path);
            } catch (ErrnoException e) {
                // ENOENT means the file is already gone, which is the goal, so it is not treated
                // as an error.
                if (e.errno != OsConstants.ENOENT && error == null) error = e;
            }
        }
        tempFiles.clear();
        if (error == null) return;
        // Attached to the copy's own failure, so the caller sees that error first and the cleanup
        // one as suppressed.
        if (failure != null) failure.addSuppressed(error);
        else throw new IOException("临时文件清理失败", error);
    }
}
