package android.system;

/**
 * Stand-in for android.system.ErrnoException in the command-line mains' JVM: android-all's message
 * asks the native Libcore.os for strerror. Same fields and message form ("lstat failed: ENOENT
 * (No such file or directory)").
 */
public final class ErrnoException extends Exception {
    private final String functionName;
    public final int errno;

    public ErrnoException(String functionName, int errno) {
        this(functionName, errno, null);
    }

    public ErrnoException(String functionName, int errno, Throwable cause) {
        super(cause);
        this.functionName = functionName;
        this.errno = errno;
    }

    @Override
    public String getMessage() {
        String name = OsConstants.errnoName(errno);
        // Errno codes this stub's OsConstants omits read "errno N", whereas Android names every
        // Linux code.
        return functionName + " failed: " + (name == null ? "errno " + errno : name) + " (" + stubs.ShadowPosix.strerror(errno) + ")";
    }
}
