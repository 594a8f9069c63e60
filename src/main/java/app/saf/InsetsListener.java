/*
 * Window-insets listener that copies the system window insets into the padding of a view chosen by
 * kind.
 */
package app.saf;

import android.view.View;
import android.view.WindowInsets;

import com.Evdenia.MainActivity;

/**
 * Pads content out from under the system bars (and, with adjustResize, the keyboard). Kinds 0 and
 * 1 pad the given scroll view; kind 2 pads the content layer of the given MainActivity, which
 * outlives the page scroll views it holds.
 */
@SuppressWarnings("deprecation")
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final Object target;

    public InsetsListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        View padded;
        switch (kind) {
            case 2:
                // contentLayout is read on every inset pass, so the padding goes to whatever view
                // the field holds at that moment.
                padded = ((MainActivity) target).contentLayout;
                break;
            default:
                padded = (View) target;
        }
        // Replaces all four paddings each time, so any padding set elsewhere on that view is lost.
        padded.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Returned unconsumed, so the insets keep reaching other views.
        return insets;
    }
}
