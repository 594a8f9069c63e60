/*
 * Shared click listener whose meaning depends on kind, with owner and value cast only at click
 * time.
 */
package app.saf;

import android.view.View;
import android.widget.Button;

/**
 * kind 0: owner is an AccessActivity panel and value its toggle button; a click shows or hides the
 * panel and relabels the button. kind 1: value is a Runnable, run on click (owner is the activity
 * that made it).
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object value;

    public ClickDispatcher(Object owner, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                View panel = (View) owner;
                // The state is read from the panel itself, so INVISIBLE also counts as hidden and
                // no separate flag can drift.
                boolean show = panel.getVisibility() != View.VISIBLE;
                panel.setVisibility(show ? View.VISIBLE : View.GONE);
                ((Button) value).setText(show ? "收起各游戏状态" : "查看各游戏状态");
                break;
            }
            // Every kind other than 0 runs value as a Runnable.
            default:
                ((Runnable) value).run();
        }
    }
}
