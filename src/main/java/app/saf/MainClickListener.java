/*
 * Click handler that maps a button kind onto MainActivity's import, delete, access-center and
 * finish-setup actions.
 */
package app.saf;

import android.view.View;

import com.Evdenia.MainActivity;

/**
 * kind 0 imports, 1 deletes the injection (the delete flag of the import flow), 2 manages the
 * access mode (finishes setup in setup mode), 3 finishes setup and returns to the home page.
 */
public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity act = activity;
        switch (kind) {
            case 0: act.startImportFlow(false); break;
            case 1: act.startImportFlow(true); break;
            case 2:
                // Outside setup mode, kind 2 only opens the access center. In setup mode it takes
                // the kind 3 path.
                if (!act.accessSetup) { act.openAccessCenter(); break; }
                // falls through: in setup mode this button finishes setup
            default:
                // Cleared before the home page is built, so the rebuilt page no longer sees setup
                // mode.
                act.accessSetup = false;
                act.buildHomePage();
        }
    }
}
