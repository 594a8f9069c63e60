/*
 * OnClickListener adapter that runs a stored Runnable on each click; kind is not stored.
 */
package app.saf;

import android.view.View;

/**
 * Runs a screen action when its button is clicked. kind only tells the screens apart (0
 * AccessActivity, 1 ConnectionActivity); both run the action on the UI thread.
 */
public final class ClickAction implements View.OnClickListener {
    public final Runnable action;

    public ClickAction(Runnable action, int kind) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Runs synchronously inside onClick, so a long action holds up the UI thread.
        action.run();
    }
}
