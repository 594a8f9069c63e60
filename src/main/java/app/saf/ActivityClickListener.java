/*
 * Click listener that finishes the given activity; kind is ignored, so one class serves both
 * screens' back rows.
 */
package app.saf;

import android.app.Activity;
import android.view.View;

/**
 * The back row of a screen (kind 0 AccessActivity, 1 ConnectionActivity): closes it. Each screen's
 * finish() plays the leaving transition.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final Activity activity;

    public ActivityClickListener(Activity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
