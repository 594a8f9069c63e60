/*
 * Routes a dialog button by the code given at construction: 0 opens the access center, 1 opens the
 * connection screen, and any other code sends a stop request to the import service.
 */
package app.saf;

import android.content.DialogInterface;
import android.content.Intent;

import com.Evdenia.ConnectionActivity;
import com.Evdenia.ImportService;
import com.Evdenia.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action; this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity act = activity;
        switch (action) {
            case 0: act.openAccessCenter(); break;
            case 1:
                act.startActivity(new Intent(act, ConnectionActivity.class));
                break;
            default:
                act.startService(new Intent(act, ImportService.class).setAction("stop"));
        }
    }
}
