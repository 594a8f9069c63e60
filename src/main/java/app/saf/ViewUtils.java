/*
 * Builds every view and drawable in code with one shared look, and converts all sizes from dp
 * through dp(). Buttons, backgrounds and cards are layered on roundRect fills, which can be
 * wrapped in a ripple. Dialogs are restyled after they are shown, because AlertDialog creates its
 * buttons only then.
 */
package app.saf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shared look of the three screens: sizes in dp, text, buttons, rounded backgrounds, window and
 * dialog styling.
 */
@SuppressWarnings("deprecation")
public abstract class ViewUtils {
    /** Fast start, soft landing; used by every entrance and press animation. */
    public static final Interpolator interpolator = new PathInterpolator(0.2f, 0f, 0f, 1f);

    /** Rounds to the nearest pixel, so 22 dp at density 2.75 gives 61 px. */
    public static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static TextView createText(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        // Text sizes are in scaled sp, so the user's font scale applies.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        view.setLineSpacing(0f, 1.12f);
        return view;
    }

    /**
     * Primary buttons are filled green with white text, the others pale with green text. The
     * disabled state is added first, since the empty state set matches every state.
     */
    public static Button createButton(Context context, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        // Keeps the button text as written instead of the platform's uppercase default.
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Removing the state list animator drops the platform's elevation change on press, so
        // buttons stay flat.
        button.setStateListAnimator(null);
        // The first matching row wins. A disabled button gets grey text, and every enabled state
        // falls through to the second row.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xff9a9e94, primary ? 0xffffffff : 0xff3e654c}));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, roundRect(context, 0xffe3e5dc, 18));
        background.addState(new int[0], ripple(roundRect(context, primary ? 0xff3e654c : 0xffe7ebdf, 18)));
        button.setBackground(background);
        return button;
    }

    /** A rounded fill; pressable adds a ripple over it. */
    public static void applyBackground(View view, int color, int radius, boolean pressable) {
        GradientDrawable fill = roundRect(view.getContext(), color, radius);
        view.setBackground(pressable ? ripple(fill) : fill);
    }

    /** A near-white card with a hairline border; pressable adds a ripple over it. */
    public static void applyCard(View view, int radius, boolean pressable) {
        GradientDrawable card = roundRect(view.getContext(), 0xf7ffffff, radius);
        // A 1 dp stroke of dark green-grey at alpha 0x14, about 8% opacity, draws the hairline
        // border.
        card.setStroke(dp(view.getContext(), 1), 0x14252923);
        view.setBackground(pressable ? ripple(card) : card);
    }

    public static GradientDrawable roundRect(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // radius is given in dp and converted here, so 18 becomes 18 × density pixels, rounded.
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static RippleDrawable ripple(Drawable content) {
        // With a null mask, the ripple is bounded by the content drawable, so it follows the
        // rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(0x1f3e654c), content, null);
    }

    /**
     * Lays the content out behind transparent status and navigation bars with dark bar icons.
     * InsetsListener pads the content back out of them.
     */
    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        // A colour of 0 is fully transparent, so the content laid out beneath the bars shows
        // through.
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        // The deprecation suppression on the class covers these flags and
        // overridePendingTransition.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /** Cross-fade for entering and leaving a screen. */
    public static void applyTransition(Activity activity) {
        // This takes effect only when it is called right after startActivity or finish.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Gives a shown dialog the rounded app background and green, non-capitalised buttons. */
    public static void track(AlertDialog dialog) {
        Context context = dialog.getContext();
        Window window = dialog.getWindow();
        // The inset leaves a transparent margin of 16 dp around the rounded background on every
        // side.
        if (window != null) window.setBackgroundDrawable(new InsetDrawable(roundRect(context, 0xfff8f9f3, 24), dp(context, 16)));
        // The loop relies on the BUTTON_ constants being consecutive: NEUTRAL is -3, NEGATIVE -2
        // and POSITIVE -1.
        for (int which = AlertDialog.BUTTON_NEUTRAL; which <= AlertDialog.BUTTON_POSITIVE; which++) {
            Button button = dialog.getButton(which);
            // A dialog without that button, or one that has not been shown yet, returns null, and
            // the button is skipped.
            if (button == null) continue;
            button.setAllCaps(false);
            button.setTextColor(0xff3e654c);
        }
    }
}
