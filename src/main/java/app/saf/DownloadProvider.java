/*
 * Read-only ContentProvider that exposes one file, files/shizuku.apk, so the package installer can
 * read it through a content URI. Only openFile and getType do work; query returns no cursor and
 * every write method throws.
 */
package app.saf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://com.Evdenia.download/shizuku.apk, the manager APK that PairingService
 * downloaded into files/shizuku.apk, read-only to the system installer (granted per intent).
 */
public final class DownloadProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only that exact path is served; any other path, including one with extra segments, is
        // reported as not found rather than mapped into the files folder.
        if (!"/shizuku.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // Any mode other than plain read, such as "w" or "rw", is refused, so a reader granted the
        // URI cannot change the APK.
        if (!"r".equals(mode)) throw new SecurityException("只读");
        // The file is opened on each call; if it has not been downloaded yet, opening throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "shizuku.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final String getType(Uri uri) {
        // The package-archive MIME type tells the installer what the URI holds; other paths get
        // null.
        return "/shizuku.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }
}
