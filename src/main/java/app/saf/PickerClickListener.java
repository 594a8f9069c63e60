/*
 * Handles clicks in MainActivity's import dialogs. Kind 0 records the target and delete flag on
 * the activity and launches the system tree picker with request code 70. Any other kind passes the
 * clicked item to tryImport.
 */
package app.saf;

import core.GameResource;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.DocumentsContract;

import com.Evdenia.MainActivity;

import java.util.List;

/**
 * kind 0 expects a GameResource in data and opens the tree picker. Otherwise data is a
 * List<GameResource> indexed by the clicked position.
 */
public final class PickerClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object data;
    public final boolean delete;

    public PickerClickListener(MainActivity activity, Object data, boolean delete, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.delete = delete;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        Object items = this.data;
        MainActivity instance = this.activity;
        switch (this.kind) {
            case 0: {
                GameResource target = (GameResource) items;
                // The activity keeps the target and flag until the picker result arrives. If the
                // picker cannot be launched, the target is reset to null.
                instance.pendingSafTarget = target;
                instance.safDelete = delete;
                // Asks for read, write, persistable and prefix grants, so access can be kept
                // across restarts and covers the whole chosen subtree.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                // getDataRoot must begin with this per-user prefix, because only its length is cut
                // off. Example: user 0 and root /storage/emulated/0/Android/data/x give the
                // document id primary:Android/data/x.
                String primaryRoot = "/storage/emulated/" + target.userId + "/";
                // EXTRA_INITIAL_URI only suggests where the picker opens, and the user can still
                // choose another folder.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + target.getDataRoot().substring(primaryRoot.length())));
                try {
                    instance.startActivityForResult(intent, 70);
                } catch (Exception e) {
                    instance.pendingSafTarget = null;
                    instance.showStatus("系统无法打开目录选择器：" + e.getMessage());
                }
                break;
            }
            default: {
                @SuppressWarnings("unchecked")
                List<GameResource> typedItems = (List<GameResource>) items;
                // which is the clicked row and is used directly as the list index.
                instance.tryImport(typedItems.get(which), delete);
                break;
            }
        }
    }
}
