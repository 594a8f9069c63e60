package app.saf;

import java.io.File;
import java.security.NoSuchAlgorithmException;

/**
 * Paths are relative to a fixed root. In SafeFileOps, beforeDigest is the expected hash of the
 * current content and sourceDigest the hash required after copying.
 */
public interface FileOps {
    byte[] read(String relaPath) throws android.system.ErrnoException, java.io.IOException, InterruptedException;
    void copy(File src, String relaPath, String sourceDigest, String beforeDigest) throws android.system.ErrnoException, java.io.IOException, InterruptedException, NoSuchAlgorithmException;
    void delete(String relaPath, String beforeDigest) throws android.system.ErrnoException, java.io.IOException, InterruptedException, NoSuchAlgorithmException;
}
