/*
 * All access goes through resolve. It checks the relative path, confirms by device and inode that
 * root is still the directory seen at construction, and uses lstat to reject any parent that is
 * not a real directory. read compares lstat results taken before and after reading, so a file that
 * is swapped or resized meanwhile is rejected. copy and delete first require the current content
 * to hash to the caller's beforeDigest, then read again to confirm the result. Existing targets
 * must be regular files with one link and at most 64 MiB.
 */
package app.saf;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.NoSuchAlgorithmException;

/**
 * Reads, overwrites and deletes files below a fixed directory without
 * following symbolic links.
 */
public final class SafeFileOps implements FileOps {
    public final File root;
    /**
     * Passed to FileCopier.copyVerified as its staging directory.
     */
    public final File staging;
    /**
     * Root's identity at construction. resolve stops if root's device or inode later differs.
     */
    public final StructStat rootStat;
    /**
     * When true, new directories get mode 0700 and their parent's owner and group, plus a restored
     * security context. Otherwise they get 0775.
     */
    public final boolean preserveOwner;

    public SafeFileOps(File root, File staging, boolean preserveOwner) throws ErrnoException, IOException {
        this.root = root;
        this.staging = staging;
        this.preserveOwner = preserveOwner;
        // Throws if root or any ancestor is missing or not a real directory, so rootStat is taken
        // only after the chain has been checked.
        ensureDirs(root);
        rootStat = Os.lstat(root.getAbsolutePath());
    }

    /**
     * Uses lstat, so a dangling symbolic link counts as existing. Only ENOENT means absent, and
     * any other error propagates.
     */
    public static boolean exists(File file) throws ErrnoException {
        try {
            Os.lstat(file.getAbsolutePath());
            return true;
        } catch (ErrnoException e) {
            if (e.errno == OsConstants.ENOENT) return false;
            throw e;
        }
    }

    public static void ensureDirs(File file) throws ErrnoException, IOException {
        // Checks every component up to the filesystem root. lstat does not follow links, so a link
        // anywhere in the chain fails S_ISDIR.
        for (var dir = file; dir != null; dir = dir.getParentFile()) {
            var stat = Os.lstat(dir.getAbsolutePath());
            if (!OsConstants.S_ISDIR(stat.st_mode)) throw new IOException("目录不存在或包含符号链接：" + dir);
        }
    }

    @Override
    public final void copy(File src, String relaPath, String sourceDigest, String beforeDigest) throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException {
        // Overwrites only if the current content still hashes to beforeDigest. The result is
        // re-read and checked against sourceDigest.
        if (!beforeDigest.equals(GameDirUtil.sha256Hex(read(relaPath)))) {
            throw new IOException("文件正在变化，停止覆盖：" + relaPath);
        }
        // create true makes any missing parent directories.
        var file = resolve(relaPath, true);
        // Copies are serialised across all instances.
        synchronized (FileCopier.class) {
            // A beforeDigest of ABSENT is passed to the copier as null, and any other value is
            // passed on as given.
            FileCopier.copyVerified(file, src, this.staging, sourceDigest, "ABSENT".equals(beforeDigest) ? null : beforeDigest, true);
        }
        if (!sourceDigest.equals(GameDirUtil.sha256Hex(read(relaPath)))) {
            throw new IOException("复制后校验失败：" + relaPath);
        }
    }
    @Override
    public final void delete(String relaPath, String beforeDigest) throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException {
        // Hashed first, so a file changed since the caller took beforeDigest is left in place.
        var current = read(relaPath);
        if (!beforeDigest.equals(GameDirUtil.sha256Hex(current))) {
            throw new IOException("文件正在变化，停止删除：" + relaPath);
        }
        var file = resolve(relaPath, false);
        // file is null when a parent directory is missing, and then nothing is deleted.
        if (file != null && exists(file)) Files.delete(file.toPath());
        // A follow-up read must find no file, otherwise the deletion is reported as failed.
        if (read(relaPath) != null) throw new IOException("未能删除导入文件：" + relaPath);
    }

    @Override
    public final byte[] read(String relaPath) throws ErrnoException, IOException, InterruptedException {
        var file = resolve(relaPath, false);
        // A missing file or missing parent directory reads as null rather than as an error.
        if (file == null || !exists(file)) return null;
        var before = Os.lstat(file.getAbsolutePath());
        // NOFOLLOW_LINKS makes the open fail if the last component is a symbolic link.
        byte[] bytes = GameDirUtil.readStreamLimited(Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS));
        // The path is resolved again, repeating every check, before the second lstat.
        var after = Os.lstat(resolve(relaPath, false).getAbsolutePath());
        // Example: a file that grows from 100 to 120 bytes during the read fails on st_size. A
        // same-size replacement still fails on st_ino.
        if (before.st_dev != after.st_dev || before.st_ino != after.st_ino
                || before.st_size != after.st_size || bytes.length != after.st_size) {
            throw new IOException("文件正在变化：" + relaPath);
        }
        return bytes;
    }

    public final File resolve(String relaPath, boolean create) throws ErrnoException, IOException, InterruptedException {
        // Paths that checkRelativePath refuses are rejected before any filesystem access.
        GameDirUtil.checkRelativePath(relaPath);
        var current = root;
        ensureDirs(current);
        var rootNow = Os.lstat(current.getAbsolutePath());
        if (rootNow.st_dev != rootStat.st_dev || rootNow.st_ino != rootStat.st_ino) throw new IOException("游戏 files 目录已变化");
        // Every section but the last is a directory, and the last is the file name.
        var sections = relaPath.split("/");
        for (int i = 0; i < sections.length - 1; i++) {
            current = new File(current, sections[i]);
            if (!exists(current)) {
                // Without create, a missing directory means the file cannot exist, so null is
                // returned.
                if (!create) return null;
                // The parent's owner and group are read before mkdir, so the new directory can
                // take them over.
                var parentStat = Os.lstat(current.getParent());
                // The process umask still reduces the mode that mkdir applies.
                Os.mkdir(current.getAbsolutePath(), preserveOwner ? 0700 : 0775);
                if (preserveOwner) { Os.chown(current.getAbsolutePath(), parentStat.st_uid, parentStat.st_gid); FileCopier.restoreSecurityContext(current); }
            }
            // Checked after any creation too, so a link or file found at this name is rejected.
            var stat = Os.lstat(current.getAbsolutePath());
            if (!OsConstants.S_ISDIR(stat.st_mode)) throw new IOException("子目录包含链接或普通文件：" + current);
        }
        var file = new File(current, sections[sections.length - 1]);
        if (exists(file)) {
            var stat = Os.lstat(file.getAbsolutePath());
            // A missing file skips this check, which lets copy create it. An existing file must be
            // regular, have exactly one hard link and be at most 67108864 bytes (64 MiB).
            if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_nlink != 1 || stat.st_size > 67108864L) {
                throw new IOException("目标文件类型或大小无效：" + relaPath);
            }
        }
        return file;
    }
}
