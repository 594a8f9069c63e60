/*
 * Implements FileOps on a Storage Access Framework tree grant that must be exactly the game's
 * Android/data package files folder. Relative paths are turned into document ids by appending them
 * to the root id. getMimeType checks that a path exists by listing its parent and matching both
 * name and id, and ensureParentDirs walks or creates the directories above a path. copy writes a
 * hidden temp document, verifies it, moves any old target aside to a backup, renames the temp into
 * place and deletes the backup, undoing these steps on failure. copy and delete first require the
 * target's current SHA-256 to equal the caller's expected digest; "ABSENT" skips backing up or
 * deleting the target.
 */
package app.saf;

import core.GameResource;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class SafFileStore implements FileOps {
    public final ContentResolver resolver;
    public final Uri treeUri;
    /**
     * Every relative path is joined to this id with '/', so "a/b.bin" becomes rootDocumentId +
     * "/a/b.bin".
     */
    public final String rootDocumentId;

    public SafFileStore(Context context, GameResource game)
            throws IOException {
        resolver = context.getContentResolver();
        treeUri = SafAccess.getAuthorizedUri(game);
        rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        // Any other grant, such as a parent folder or another package's folder, makes construction
        // fail with an IOException.
        if (!rootDocumentId.equals("primary:Android/data/" + game.packageName + "/files")) {
            throw new IOException("请授权游戏 files 目录");
        }
    }

    @Override
    public final byte[] read(String path) throws IOException {
        // Missing parent directories give null without creating them, because create is false.
        if (!ensureParentDirs(path, false)) {
            return null;
        }
        String mimeType = getMimeType(path);
        // null means the parent listing held no entry with that name.
        if (mimeType == null) {
            return null;
        }
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            throw new IOException("目标文件是目录：" + path);
        }
        InputStream inputStream = resolver.openInputStream(buildDocumentUri(path));
        if (inputStream == null) {
            throw new IOException("无法读取：" + path);
        }
        return GameDirUtil.readStreamLimited(inputStream);
    }

    @Override
    public final void copy(File sourceFile, String targetPath, String sourceDigest, String beforeDigest)
            throws IOException, NoSuchAlgorithmException {
        // The first digest check runs before any directory or temp document is created, so a
        // changed target aborts with nothing written.
        if (!beforeDigest.equals(GameDirUtil.sha256Hex(read(targetPath)))) {
            throw new IOException("目标正在变化：" + targetPath);
        }
        ensureParentDirs(targetPath, true);
        int slash = targetPath.lastIndexOf('/');
        String parent = slash < 0 ? "" : targetPath.substring(0, slash);
        String name = targetPath.substring(slash + 1);
        String prefix = parent.isEmpty() ? "" : parent + "/";
        // One UUID names both the temp and the backup next to the target, e.g. "a/x.bin" gives
        // "a/.vstool-<id>.tmp" and "a/.vstool-<id>.old".
        String id = UUID.randomUUID().toString();
        String tmp = prefix + ".vstool-" + id + ".tmp";
        String backupPath = prefix + ".vstool-" + id + ".old";
        Uri parentUri = buildDocumentUri(parent);
        String tmpName = tmp.substring(tmp.lastIndexOf('/') + 1);
        Uri tmpUri = DocumentsContract.createDocument(resolver, parentUri, "application/octet-stream", tmpName);
        // A provider that adjusted the requested name would return a different document id, and
        // that fails here before anything is written.
        verifyCreatedUri(tmpUri, tmp);
        boolean moved = false;
        boolean backedUp = false;
        try {
            try (FileInputStream inputStream = new FileInputStream(sourceFile);
                 OutputStream outputStream = resolver.openOutputStream(tmpUri, "wt")) {
                if (outputStream == null) {
                    throw new IOException("无法打开 SAF 复制流");
                }
                byte[] buffer = new byte[32 * 1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
            // The temp file is read back through the provider, so the check covers what was
            // actually stored, not what was sent.
            if (!sourceDigest.equals(GameDirUtil.sha256Hex(read(tmp)))) {
                throw new IOException("SAF 临时复制校验失败");
            }
            // The target is checked again just before the swap, to catch changes made while the
            // copy ran.
            if (!beforeDigest.equals(GameDirUtil.sha256Hex(read(targetPath)))) {
                throw new IOException("目标正在变化：" + targetPath);
            }
            // An existing target is renamed to the backup rather than deleted, so the catch block
            // can rename it back.
            if (!"ABSENT".equals(beforeDigest)) {
                Uri backupUri = DocumentsContract.renameDocument(
                        resolver, buildDocumentUri(targetPath),
                        backupPath.substring(backupPath.lastIndexOf('/') + 1));
                verifyCreatedUri(backupUri, backupPath);
                backedUp = true;
            }
            Uri finalUri = DocumentsContract.renameDocument(
                    resolver, buildDocumentUri(tmp), name);
            verifyCreatedUri(finalUri, targetPath);
            // moved and backedUp are set only after each rename is verified, and the catch block
            // uses them to decide which steps to undo.
            moved = true;
            if (!sourceDigest.equals(GameDirUtil.sha256Hex(read(targetPath)))) {
                throw new IOException("SAF 复制结果校验失败");
            }
            // A failed backup deletion is treated as a failure, so the new file is removed and the
            // backup restored.
            if (backedUp && !DocumentsContract.deleteDocument(
                    resolver, buildDocumentUri(backupPath))) {
                throw new IOException("临时备份未能清理：" + backupPath);
            }
        } catch (Exception operationFailure) {
            try {
                // The new target is deleted first, so the backup can be renamed back to the freed
                // name.
                if (moved) {
                    delete(targetPath, sourceDigest);
                }
                if (backedUp) {
                    Uri rollbackUri = DocumentsContract.renameDocument(
                            resolver, buildDocumentUri(backupPath), name);
                    verifyCreatedUri(rollbackUri, targetPath);
                }
            } catch (Exception rollbackFailure) {
                // If undoing fails, the message names the backup path that still holds the
                // original file, and the first failure is kept as the cause.
                throw new IOException(operationFailure.getMessage()
                        + "；原文件保留在 " + backupPath + "："
                        + rollbackFailure.getMessage(), operationFailure);
            }
            throw operationFailure;
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes a
            // temp left behind by a failure.
            if (getMimeType(tmp) != null) {
                DocumentsContract.deleteDocument(resolver, buildDocumentUri(tmp));
            }
        }
    }

    @Override
    public final void delete(String targetPath, String beforeDigest) throws IOException, NoSuchAlgorithmException {
        // The delete goes ahead only when the current content still matches the caller's expected
        // digest.
        String currentDigest = GameDirUtil.sha256Hex(read(targetPath));
        if (!beforeDigest.equals(currentDigest)) {
            throw new IOException("目标正在变化：" + targetPath);
        }
        // With "ABSENT" nothing is deleted, and the method only confirms that no file is present.
        if (!"ABSENT".equals(beforeDigest) && !DocumentsContract.deleteDocument(
                resolver, buildDocumentUri(targetPath))) {
            throw new IOException("SAF 删除失败：" + targetPath);
        }
        // The target is read again afterwards, so a provider that reports success but keeps the
        // file still causes an exception.
        if (read(targetPath) != null) {
            throw new IOException("SAF 删除未生效：" + targetPath);
        }
    }

    public final String getMimeType(String path) throws IOException {
        Cursor cursor;
        if (path.isEmpty()) {
            // An empty path addresses the granted tree root itself.
            String expectedId = rootDocumentId;
            cursor = resolver.query(buildDocumentUri(path),
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
            try {
                if (cursor == null) {
                    throw new IOException("文件提供方未返回查询结果");
                }
                if (!cursor.moveToFirst()) {
                    return null;
                }
                // The root's display name must equal the last segment of its id, e.g. "files" for
                // ".../files".
                if (!expectedId.equals(cursor.getString(0))
                        || !expectedId.substring(expectedId.lastIndexOf('/') + 1).equals(cursor.getString(1))) {
                    throw new IOException("SAF 返回了其他路径");
                }
                String mimeType = cursor.getString(2);
                // A second row for the root is treated as an error rather than picking the first.
                if (cursor.moveToNext()) throw new IOException("SAF 文件不唯一");
                return mimeType;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        GameDirUtil.checkRelativePath(path);
        int slash = path.lastIndexOf('/');
        String parent = slash < 0 ? "" : path.substring(0, slash);
        String name = path.substring(slash + 1);
        // The parent is listed instead of querying the child directly, so a missing child yields
        // null instead of a provider error.
        Uri queryUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri, rootDocumentId + (parent.isEmpty() ? "" : "/" + parent));
        String expectedId = rootDocumentId + "/" + path;
        String mimeType = null;
        boolean seen = false;
        cursor = resolver.query(queryUri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null);
        try {
            if (cursor == null) {
                throw new IOException("无法列出 SAF 子目录");
            }
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    // A second row with the same name, or a matching name with another id, throws
                    // rather than returning an ambiguous type.
                    if (seen || !expectedId.equals(cursor.getString(0))) {
                        throw new IOException("SAF 返回了重复或错误路径");
                    }
                    seen = true;
                    mimeType = cursor.getString(2);
                }
            }
            return mimeType;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public final boolean ensureParentDirs(String targetPath, boolean create) throws IOException {
        // Each call first requires the granted root to be a directory.
        if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(getMimeType(""))) {
            throw new IOException("files 授权目录无效");
        }
        GameDirUtil.checkRelativePath(targetPath);
        String parent = "";
        String[] segments = targetPath.split("/");
        // The last segment is the file itself and is skipped; "a/b/c.bin" checks "a" then "a/b".
        for (int i = 0; i < segments.length - 1; i++) {
            String next = parent.isEmpty() ? segments[i] : parent + "/" + segments[i];
            String type = getMimeType(next);
            if (type == null) {
                if (!create) return false;
                Uri createdUri = DocumentsContract.createDocument(
                        resolver, buildDocumentUri(parent),
                        DocumentsContract.Document.MIME_TYPE_DIR, segments[i]);
                verifyCreatedUri(createdUri, next);
                // The type is queried again after creation, so the directory check below also
                // covers what the provider created.
                type = getMimeType(next);
            }
            if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
                throw new IOException("目标子目录不是目录：" + next);
            }
            parent = next;
        }
        return true;
    }

    public final Uri buildDocumentUri(String path) throws IOException {
        String suffix;
        if (path.isEmpty()) {
            suffix = "";
        } else {
            GameDirUtil.checkRelativePath(path);
            suffix = "/" + path;
        }
        // An empty path maps to the root document id itself, which getMimeType and
        // ensureParentDirs use for the tree root.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId + suffix);
    }

    public final void verifyCreatedUri(Uri resultUri, String expectedPath)
            throws IOException {
        // The result must come from the same authority and carry exactly the expected document id;
        // a null result also fails.
        if (resultUri == null || !treeUri.getAuthority().equals(resultUri.getAuthority())
                || !(rootDocumentId + "/" + expectedPath)
                .equals(DocumentsContract.getDocumentId(resultUri))) {
            throw new IOException("SAF 创建或重命名结果不符合目标路径");
        }
    }
}
