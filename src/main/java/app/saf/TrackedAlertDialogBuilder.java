/*
 * AlertDialog.Builder whose show() passes each dialog it shows to ViewUtils.track before returning
 * it; other builder methods are inherited unchanged.
 */
package app.saf;

import android.app.AlertDialog;
import android.content.Context;

public final class TrackedAlertDialogBuilder extends AlertDialog.Builder {
    public TrackedAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public final AlertDialog show() {
        AlertDialog dialog = super.show();
        ViewUtils.track(dialog);
        return dialog;
    }
}
