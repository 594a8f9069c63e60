/*
 * Dialog button handler carrying a GameDirException and its instance. Kind 0 retries the directory
 * check for that instance. Any other kind switches the access mode to 2, refreshes the UI and
 * opens the directory dialog. The delete flag is passed on unchanged in both cases.
 */
package app.saf;

import android.content.DialogInterface;

import com.Evdenia.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final GameDirException error;
    public final boolean delete;

    public ConfirmClickListener(MainActivity activity, GameDirException error, boolean delete, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
        this.delete = delete;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                mainActivity.startDirectoryCheck(error.instance, delete);
                break;
            }
            default:
                // Does nothing while the activity or AccessMode reports busy, so the access mode
                // is not switched during a running operation.
                if (mainActivity.busy || AccessMode.isBusy()) return;
                AccessMode.setMode(mainActivity, 2);
                mainActivity.refreshUi();
                mainActivity.showDirectoryDialog(error.instance, delete);
                break;
        }
    }
}
