/*
 * Serves the shadowed Os calls from java.nio on the host file system, not through native libcore,
 * so results follow the host's file system and the JVM's root identity. Descriptors it opens live
 * only in the OPEN table and mean nothing to native code.
 */
package stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for libcore's POSIX calls (android.system.Os) that the app makes, with their real
 * semantics over java.nio: stat fields from the "unix" attribute view (links not followed), and
 * descriptors from open() backed by a FileChannel. A descriptor's inode is reached through the
 * /proc/self/fd link that points at it, so fstat, fchmod and fchown still act on the open file
 * after it was renamed or its path replaced. The command-line mains get the same calls through
 * stubs/java-cli/android/system/Os.java.
 */
@Implements(value = Os.class, isInAndroidSdk = true)
public final class ShadowPosix {
    /** An open descriptor: its channel, the inode it was opened on, and a /proc/self/fd link last seen on it. */
    static final class Open {
        final FileChannel channel;
        final Object dev, ino;
        Path link;

        Open(FileChannel channel, Map<String, Object> stat) {
            this.channel = channel;
            dev = stat.get("dev");
            ino = stat.get("ino");
        }
    }

    static final Map<FileDescriptor, Open> OPEN = new HashMap<>();
    // strerror texts, as java.nio reports them, and their errno names.
    static final String[] REASONS = {"Operation not permitted", "No such file or directory", "Bad file descriptor",
            "Permission denied", "File exists", "Invalid cross-device link", "Not a directory", "Is a directory",
            "Invalid argument", "No space left on device", "Read-only file system", "Directory not empty",
            "Too many levels of symbolic links", "Input/output error"};
    static final String[] NAMES = {"EPERM", "ENOENT", "EBADF", "EACCES", "EEXIST", "EXDEV", "ENOTDIR", "EISDIR",
            "EINVAL", "ENOSPC", "EROFS", "ENOTEMPTY", "ELOOP", "EIO"};

    @Implementation
    public static StructStat lstat(String path) throws ErrnoException {
        try {
            return owned(Path.of(path), toStat(Files.readAttributes(Path.of(path), "unix:*", LinkOption.NOFOLLOW_LINKS)));
        } catch (IOException e) {
            throw error("lstat", e);
        }
    }

    @Implementation
    public static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        Open open;
        synchronized (OPEN) {
            open = OPEN.get(fd);
        }
        // A real descriptor this shadow did not open (a framework one) goes to Robolectric's own Os;
        // the ones it opens are keys without a number (invalid), so a closed one gives EBADF.
        if (open == null && fd.valid()) return libcore.io.Libcore.os.fstat(fd);
        if (open == null) throw new ErrnoException("fstat", OsConstants.EBADF);
        try {
            Path link = link("fstat", open);
            return owned(Files.readSymbolicLink(link), toStat(Files.readAttributes(link, "unix:*")));
        } catch (IOException e) {
            throw error("fstat", e);
        }
    }

    @Implementation
    public static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Set<OpenOption> options = new HashSet<>();
        int access = flags & OsConstants.O_ACCMODE;
        if (access != OsConstants.O_WRONLY) options.add(StandardOpenOption.READ);
        if (access != OsConstants.O_RDONLY) options.add(StandardOpenOption.WRITE);
        if ((flags & OsConstants.O_CREAT) != 0)
            options.add((flags & OsConstants.O_EXCL) != 0 ? StandardOpenOption.CREATE_NEW : StandardOpenOption.CREATE);
        if ((flags & OsConstants.O_TRUNC) != 0) options.add(StandardOpenOption.TRUNCATE_EXISTING);
        if ((flags & OsConstants.O_NOFOLLOW) != 0) options.add(LinkOption.NOFOLLOW_LINKS);
        // O_CLOEXEC needs nothing: the JVM never hands its descriptors to a child process.
        int known = OsConstants.O_ACCMODE | OsConstants.O_CREAT | OsConstants.O_EXCL | OsConstants.O_TRUNC
                | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC;
        // Os.open on a device would honour other flags, such as O_APPEND or O_DIRECTORY. Here any
        // flag outside the known set throws UnsupportedOperationException instead of giving an
        // ErrnoException.
        if ((flags & ~known) != 0) throw new UnsupportedOperationException("open flags " + Integer.toOctalString(flags & ~known));
        Path file = Path.of(path);
        FileChannel channel = null;
        try {
            // The mode goes to open(2) as is, so the umask applies as it does on a phone.
            boolean made = (flags & OsConstants.O_CREAT) != 0 && !Files.exists(file, LinkOption.NOFOLLOW_LINKS);
            channel = FileChannel.open(file, options, (flags & OsConstants.O_CREAT) != 0
                    ? new FileAttribute<?>[] {PosixFilePermissions.asFileAttribute(permissions(mode))} : new FileAttribute<?>[0]);
            if (made) own(file);
            // The inode the channel holds, read at the path just after open.
            Map<String, Object> stat = Files.readAttributes(file, "unix:dev,ino", (flags & OsConstants.O_NOFOLLOW) != 0
                    ? new LinkOption[] {LinkOption.NOFOLLOW_LINKS} : new LinkOption[0]);
            // Unlike the descriptor Os.open returns on a device, this one carries no number. Only
            // the calls shadowed here reach the file through it; a FileInputStream built on it,
            // for example, does not.
            FileDescriptor fd = new FileDescriptor();
            synchronized (OPEN) {
                OPEN.put(fd, new Open(channel, stat));
            }
            return fd;
        } catch (IOException e) {
            try {
                if (channel != null) channel.close();
            } catch (IOException ignored) {
            }
            throw error("open", e);
        }
    }

    @Implementation
    public static void close(FileDescriptor fd) throws ErrnoException {
        Open open;
        synchronized (OPEN) {
            open = OPEN.remove(fd);
        }
        if (open == null && fd.valid()) {
            libcore.io.Libcore.os.close(fd);
            return;
        }
        if (open == null) throw new ErrnoException("close", OsConstants.EBADF);
        try {
            open.channel.close();
        } catch (IOException e) {
            throw error("close", e);
        }
    }

    @Implementation
    public static int pread(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset) throws ErrnoException {
        try {
            int read = channel("pread", fd).read(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset);
            return Math.max(read, 0);
        } catch (IOException | IllegalStateException e) {
            throw error("pread", e);
        }
    }

    @Implementation
    public static int pwrite(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset) throws ErrnoException {
        try {
            return channel("pwrite", fd).write(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset);
        } catch (IOException | IllegalStateException e) {
            throw error("pwrite", e);
        }
    }

    @Implementation
    public static void ftruncate(FileDescriptor fd, long length) throws ErrnoException {
        try {
            FileChannel channel = channel("ftruncate", fd);
            // FileChannel.truncate only shrinks; ftruncate also grows the file with zeros.
            if (length < channel.size()) channel.truncate(length);
            else if (length > channel.size()) channel.write(ByteBuffer.allocate(1), length - 1);
        } catch (IOException | IllegalStateException e) {
            throw error("ftruncate", e);
        }
    }

    @Implementation
    public static void fsync(FileDescriptor fd) throws ErrnoException {
        try {
            channel("fsync", fd).force(true);
        } catch (IOException e) {
            throw error("fsync", e);
        }
    }

    @Implementation
    public static void fchmod(FileDescriptor fd, int mode) throws ErrnoException {
        try {
            Files.setAttribute(link("fchmod", entry("fchmod", fd)), "unix:mode", mode & 07777);
        } catch (IOException e) {
            throw error("fchmod", e);
        }
    }

    @Implementation
    public static void fchown(FileDescriptor fd, int uid, int gid) throws ErrnoException {
        try {
            setOwner(link("fchown", entry("fchown", fd)), uid, gid);
        } catch (IOException e) {
            throw error("fchown", e);
        }
    }

    @Implementation
    public static void chown(String path, int uid, int gid) throws ErrnoException {
        try {
            setOwner(Path.of(path), uid, gid);
        } catch (IOException e) {
            throw error("chown", e);
        }
    }

    @Implementation
    public static void mkdir(String path, int mode) throws ErrnoException {
        try {
            own(Files.createDirectory(Path.of(path), PosixFilePermissions.asFileAttribute(permissions(mode))));
        } catch (IOException e) {
            throw error("mkdir", e);
        }
    }

    @Implementation
    public static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            // An atomic move is rename(2): it replaces an existing file at newPath.
            Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw error("rename", e);
        }
    }

    @Implementation
    public static void remove(String path) throws ErrnoException {
        try {
            // Like remove(3): unlinks a file or link, or removes an empty directory.
            Files.delete(Path.of(path));
        } catch (IOException e) {
            throw error("remove", e);
        }
    }

    /** strerror(3) for the errno values this stand-in reports. */
    public static String strerror(int errno) {
        for (int i = 0; i < NAMES.length; i++) if (errno(NAMES[i]) == errno) return REASONS[i];
        return "errno " + errno;
    }

    // What a system-uid process (a Shizuku service as shell, 2000) makes is its own, as the kernel
    // does; the JVM itself runs as root.
    static void own(Path path) throws IOException {
        int uid = android.os.Process.myUid();
        if (uid > 0 && uid < 10000) setOwner(path, uid, uid);
    }

    static void setOwner(Path path, int uid, int gid) throws IOException {
        // -1 leaves that id as it is, as chown(2) does.
        if (uid != -1) Files.setAttribute(path, "unix:uid", uid);
        if (gid != -1) Files.setAttribute(path, "unix:gid", gid);
    }

    static Open entry(String call, FileDescriptor fd) throws ErrnoException {
        synchronized (OPEN) {
            Open open = OPEN.get(fd);
            if (open == null) throw new ErrnoException(call, OsConstants.EBADF);
            return open;
        }
    }

    static FileChannel channel(String call, FileDescriptor fd) throws ErrnoException {
        return entry(call, fd).channel;
    }

    /** A /proc/self/fd link of this process that points at the descriptor's inode (any descriptor of it will do). */
    static Path link(String call, Open open) throws IOException, ErrnoException {
        if (!open.channel.isOpen()) throw new ErrnoException(call, OsConstants.EBADF);
        synchronized (open) {
            if (open.link != null && same(open, open.link)) return open.link;
            try (DirectoryStream<Path> links = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
                for (Path link : links) if (same(open, link)) return open.link = link;
            }
        }
        throw new ErrnoException(call, OsConstants.EBADF);
    }

    static boolean same(Open open, Path link) {
        try {
            Map<String, Object> stat = Files.readAttributes(link, "unix:dev,ino");
            return open.dev.equals(stat.get("dev")) && open.ino.equals(stat.get("ino"));
        } catch (IOException e) {
            return false;
        }
    }

    static StructStat toStat(Map<String, Object> a) {
        // java.nio offers no st_blksize or st_blocks; they stay 0 (the app reads neither).
        return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"), (Long) a.get("rdev"),
                (Long) a.get("size"), seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
                seconds(a.get("ctime")), 0, 0);
    }

    /**
     * On a phone the app's process makes its private files with the app's uid; here the JVM runs
     * as root, so a root-owned node inside the app's data folder is reported as the app's.
     */
    static StructStat owned(Path path, StructStat s) {
        // Only the app's own process (an app uid): not a root or shell process, nor a command-line main.
        if (android.os.Process.myUid() < 10000) return s;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        if (s.st_uid != 0 || app == null || !path.toAbsolutePath().startsWith(app.getDataDir().getAbsolutePath())) return s;
        int uid = app.getApplicationInfo().uid;
        return new StructStat(s.st_dev, s.st_ino, s.st_mode, s.st_nlink, uid, s.st_gid == 0 ? uid : s.st_gid, s.st_rdev,
                s.st_size, s.st_atime, s.st_mtime, s.st_ctime, s.st_blksize, s.st_blocks);
    }

    /**
     * Only whole seconds survive, so 1.9 s after the epoch reads as 1. Stat on a device also fills
     * the nanoseconds of st_atim, st_mtim and st_ctim, which stay 0 here.
     */
    static long seconds(Object time) {
        return ((FileTime) time).to(java.util.concurrent.TimeUnit.SECONDS);
    }

    static Set<PosixFilePermission> permissions(int mode) {
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        // OWNER_READ .. OTHERS_EXECUTE are bits 0400 .. 0001.
        for (int i = 0; i < 9; i++) if ((mode & (0400 >> i)) != 0) set.add(all[i]);
        return set;
    }

    static int errno(String name) {
        try {
            return OsConstants.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The errno that java.nio's exception stands for. */
    static ErrnoException error(String call, Exception e) {
        String name = e instanceof NoSuchFileException ? "ENOENT" : e instanceof FileAlreadyExistsException ? "EEXIST"
                : e instanceof AccessDeniedException ? "EACCES" : e instanceof DirectoryNotEmptyException ? "ENOTEMPTY"
                : e instanceof NotDirectoryException ? "ENOTDIR" : e instanceof ClosedChannelException
                || e instanceof IllegalStateException ? "EBADF" : "EIO";
        String reason = e instanceof FileSystemException ? ((FileSystemException) e).getReason() : e.getMessage();
        for (int i = 0; i < REASONS.length && name.equals("EIO") && reason != null; i++)
            if (reason.startsWith(REASONS[i])) name = NAMES[i];
        return new ErrnoException(call, errno(name), e);
    }
}
