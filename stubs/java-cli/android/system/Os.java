package android.system;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.ShadowPosix;

/**
 * Stand-in for libcore's android.system.Os in the plain JVM that runs the command-line mains
 * (android-all's Os needs the native Libcore.os of a phone). Put ahead of android-all on that class
 * path; each call is the one the app's code makes, done by stubs.ShadowPosix as under Robolectric.
 */
public final class Os {
    private Os() {
    }

    /** The real uid of this process (android.os.Process.myUid() asks here): the owner of /proc/self. */
    public static int getuid() {
        try {
            // Reads the owner of /proc/self through Java's "unix" attribute view and wraps
            // IOException in IllegalStateException. Android's Os.getuid asks the kernel and does
            // not throw.
            return (Integer) Files.getAttribute(Path.of("/proc/self"), "unix:uid");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * These delegate to stubs.ShadowPosix instead of system calls, and only this subset of
     * Android's Os exists here.
     */
    public static StructStat lstat(String path) throws ErrnoException { return ShadowPosix.lstat(path); }
    public static StructStat fstat(FileDescriptor fd) throws ErrnoException { return ShadowPosix.fstat(fd); }
    public static FileDescriptor open(String path, int flags, int mode) throws ErrnoException { return ShadowPosix.open(path, flags, mode); }
    public static void close(FileDescriptor fd) throws ErrnoException { ShadowPosix.close(fd); }
    public static int pread(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset) throws ErrnoException { return ShadowPosix.pread(fd, bytes, byteOffset, byteCount, offset); }
    public static int pwrite(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, long offset) throws ErrnoException { return ShadowPosix.pwrite(fd, bytes, byteOffset, byteCount, offset); }
    public static void ftruncate(FileDescriptor fd, long length) throws ErrnoException { ShadowPosix.ftruncate(fd, length); }
    public static void fsync(FileDescriptor fd) throws ErrnoException { ShadowPosix.fsync(fd); }
    public static void fchmod(FileDescriptor fd, int mode) throws ErrnoException { ShadowPosix.fchmod(fd, mode); }
    public static void fchown(FileDescriptor fd, int uid, int gid) throws ErrnoException { ShadowPosix.fchown(fd, uid, gid); }
    public static void chown(String path, int uid, int gid) throws ErrnoException { ShadowPosix.chown(path, uid, gid); }
    public static void mkdir(String path, int mode) throws ErrnoException { ShadowPosix.mkdir(path, mode); }
    public static void rename(String oldPath, String newPath) throws ErrnoException { ShadowPosix.rename(oldPath, newPath); }
    public static void remove(String path) throws ErrnoException { ShadowPosix.remove(path); }
}
