package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's launcher, activity stack and service host, and for the person who
 * taps: it starts what the app asks the system to start, and finds views by their visible text.
 */
public final class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents meant for other apps (installer, settings, browser), as the system received them. */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;

    /** Starts the launcher activity as a tap on the app's icon does. */
    public static Device launch() {
        Device device = new Device();
        Intent intent = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).setClassName(device.app, "com.Evdenia.MainActivity");
        device.open(intent);
        device.settle(300);
        return device;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (Exception e) {
            outside.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                    stack.get(i).newIntent(intent).resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper and the system's side (started activities and services) for ms. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication shadowApp = shadowOf(app);
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) outside.add(next);
                else open(next);
            }
            while ((next = shadowApp.getNextStartedService()) != null) startService(next);
            while ((next = shadowApp.getNextStoppedService()) != null) stopService(next.getComponent().getClassName());
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) stopService(entry.getKey());
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                continue;
            }
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
            // The app's clock runs with the wall clock, so its delayed posts fall due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(15));
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                outside.add(intent);
                return;
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The views a person sees: the showing dialog, else the top activity's window. */
    public View screen() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View view : views(screen())) {
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                out.add("[" + field.getHint() + ": " + field.getText() + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString() + (view.isEnabled() ? "" : " (disabled)"));
            }
        }
        return out;
    }

    public String text() {
        return String.join("\n", texts());
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        if (!root.isShown()) return out;
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        }
        return out;
    }

    private TextView find(String text) {
        TextView partial = null;
        for (View view : views(screen())) {
            if (!(view instanceof TextView)) continue;
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text)) return (TextView) view;
            if (partial == null && shown.contains(text)) partial = (TextView) view;
        }
        if (partial == null) throw new AssertionError("no visible text \"" + text + "\" on screen:\n" + text());
        return partial;
    }

    /** Taps the visible text, as a finger on it would: the nearest clickable view takes it. */
    public void tap(String text) {
        View view = find(text);
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) throw new AssertionError("\"" + text + "\" is not clickable");
        if (!view.isEnabled()) throw new AssertionError("\"" + text + "\" is disabled");
        view.performClick();
        settle(200);
    }

    /** Types into the field whose hint (or label) contains the given words. */
    public void type(String hint, String value) {
        for (View view : views(screen())) {
            if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) {
                ((EditText) view).setText(value);
                return;
            }
        }
        throw new AssertionError("no field \"" + hint + "\" on screen:\n" + text());
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.cancel();
        else top().onBackPressed();
        settle(200);
    }

    /** Draws the screen into a PNG file. */
    public void shot(String path) throws Exception {
        View root = screen();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
