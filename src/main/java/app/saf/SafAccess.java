/*
 * Handles the SAF-mode grants. attachTree checks a picker result and persists it, getAuthorizedUri
 * reloads the saved grant and checks it again before each use, and getAuthorizationError tests the
 * granted folder through SafFileStore. Every entry point needs appContext to be set first. Each
 * failed check throws an IOException whose message is meant for the user.
 */
package app.saf;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;

import core.GameResource;

/**
 * Directory grants of the system picker (SAF mode): one tree per game instance, saved in the
 * "saf_directories" preferences under its instance key.
 */
public abstract class SafAccess {
    /**
     * Must be set before any other method here runs, because getContext throws
     * IllegalStateException while it is null. It is volatile, so a value set on one thread is seen
     * on the others.
     */
    public static volatile Context appContext;

    public static Context getContext() {
        Context context = appContext;
        if (context == null) throw new IllegalStateException("目录授权尚未初始化");
        return context;
    }

    // SAF reaches only the current user's shared storage, never an app-private folder.
    public static void assertDataAccessible(GameResource game) throws IOException {
        if (game.isLenovoPackage()) throw new IOException("应用私有目录无法使用 SAF，请使用 Root");
        // Android gives each user a block of 100000 uids, so uid 1010123 belongs to user 10, and
        // only a game of user 10 passes.
        if (game.userId != android.os.Process.myUid() / 100000)
            throw new IOException("SAF 只能授权当前用户的游戏目录");
    }

    // The tree must be exactly the game's files folder on the primary volume.
    public static void verifyTreeUri(GameResource game, Uri uri) throws IOException {
        // The tree document id must be exactly "primary:Android/data/<package>/files". A parent
        // folder, a subfolder or a folder on another volume is rejected.
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())
                || !DocumentsContract.isTreeUri(uri)
                || !("primary:Android/data/" + game.packageName + "/files").equals(DocumentsContract.getTreeDocumentId(uri)))
            throw new IOException("所选目录不是游戏 files 目录，请选择：" + game.getDataRoot());
    }

    public static boolean hasPersistedReadWrite(Uri uri) {
        for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions())
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) return true;
        return false;
    }

    /**
     * Takes the persistable grant of a picker result, checks it and saves it for the game.
     */
    public static void attachTree(GameResource game, Uri uri, int flags) throws IOException {
        assertDataAccessible(game);
        verifyTreeUri(game, uri);
        int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The picker result must carry both the read bit and the write bit. A read-only grant is
        // refused before anything is persisted.
        if ((flags & readWrite) != readWrite) throw new IOException("请允许读写所选目录");
        Context context = getContext();
        context.getContentResolver().takePersistableUriPermission(uri, readWrite);
        if (!hasPersistedReadWrite(uri)) throw new IOException("系统未保存目录读写授权");
        // The uri is saved before the probe below runs. A folder that then fails
        // getAuthorizationError stays saved, and the method still throws.
        context.getSharedPreferences("saf_directories", Context.MODE_PRIVATE).edit().putString(game.getInstanceKey(), uri.toString()).commit();
        String error = getAuthorizationError(game);
        if (error != null) throw new IOException(error);
    }

    public static Uri getAuthorizedUri(GameResource game) throws IOException {
        assertDataAccessible(game);
        String saved = getContext().getSharedPreferences("saf_directories", Context.MODE_PRIVATE).getString(game.getInstanceKey(), null);
        if (saved == null) throw new IOException("尚未授权游戏目录");
        Uri uri = Uri.parse(saved);
        verifyTreeUri(game, uri);
        // A grant that has been revoked since it was saved fails here, and the user is asked to
        // pick the folder again.
        if (!hasPersistedReadWrite(uri)) throw new IOException("目录授权已失效，请重新选择");
        return uri;
    }

    /**
     * Null when the saved grant opens the game's files folder, else the reason.
     */
    public static String getAuthorizationError(GameResource game) {
        try {
            // Only the directory MIME type for the "" path counts as usable. Any other type, or
            // null, gives the re-select message.
            if (!"vnd.android.document/directory".equals(new SafFileStore(getContext(), game).getMimeType("")))
                return "授权目录不可用，请重新选择";
            return null;
        } catch (Exception e) {
            return e.getMessage() == null ? "目录授权不可用" : e.getMessage();
        }
    }
}
