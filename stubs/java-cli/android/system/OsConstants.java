package android.system;

/**
 * Stand-in for android.system.OsConstants in the command-line mains' JVM (android-all's fills its
 * fields from native code): the Linux values of the constants the app and stubs.ShadowPosix use.
 */
public final class OsConstants {
    private OsConstants() {
    }

    public static final int O_ACCMODE = 03, O_RDONLY = 0, O_WRONLY = 01, O_RDWR = 02, O_CREAT = 0100,
            O_EXCL = 0200, O_TRUNC = 01000, O_NOFOLLOW = 0400000, O_CLOEXEC = 02000000;
    public static final int EPERM = 1, ENOENT = 2, EIO = 5, EBADF = 9, EACCES = 13, EEXIST = 17, EXDEV = 18,
            ENOTDIR = 20, EISDIR = 21, EINVAL = 22, ENOSPC = 28, EROFS = 30, ENOTEMPTY = 39, ELOOP = 40;
    public static final int S_IFMT = 0170000, S_IFDIR = 0040000, S_IFREG = 0100000;

    public static boolean S_ISDIR(int mode) { return (mode & S_IFMT) == S_IFDIR; }
    public static boolean S_ISREG(int mode) { return (mode & S_IFMT) == S_IFREG; }

    /** "ENOENT" for 2, or null for a value not listed here. */
    public static String errnoName(int errno) {
        // Scans only the E fields declared here, so codes Android's table names, such as EAGAIN,
        // give null in this stub.
        for (java.lang.reflect.Field field : OsConstants.class.getFields())
            try {
                if (field.getName().startsWith("E") && field.getInt(null) == errno) return field.getName();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        return null;
    }
}
