/*
 * Gives any view it is set on a short press animation: a press shrinks it to 98% and dims it to
 * 86% opacity in 90 ms, and a release or cancel brings it back to full size and opacity in 140 ms.
 */
package app.saf;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks and dims a pressed view slightly and restores it on release. It never consumes the
 * event, so the view's click listener still fires.
 */
public final class PressFeedbackListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // ACTION_MOVE and other actions start nothing, so a finger dragged off the view leaves it
        // dimmed until UP or CANCEL arrives.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(0.98f).scaleY(0.98f).alpha(0.86f).setDuration(90L).setInterpolator(ViewUtils.interpolator).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(140L).setInterpolator(ViewUtils.interpolator).start();
                break;
        }
        return false;
    }
}
