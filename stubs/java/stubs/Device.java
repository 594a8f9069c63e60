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
    /** The app's own service starts, in order. */
    public final List<Intent> started = new ArrayList<>();
    private int startId;
    private final Map<String, Integer> lastStart = new HashMap<>();

    /** Starts the launcher activity as a tap on the app's icon does. */
    public static Device launch() {
        Device device = new Device();
        // The phone has booted (at least) once: Settings.Global.BOOT_COUNT is set.
        if (android.provider.Settings.Global.getInt(device.app.getContentResolver(), "boot_count", 0) == 0) device.reboot();
        ExternalStorageProvider.install();
        device.wifi(true);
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
        long last = System.currentTimeMillis(), end = last + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowApplication shadowApp = shadowOf(app);
            Intent next;
            boolean quiet = shadowApp.peekNextStartedActivity() == null && shadowApp.peekNextStartedService() == null;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) outside.add(next);
                else open(next);
            }
            while ((next = shadowApp.getNextStartedService()) != null) startService(next);
            while ((next = shadowApp.getNextStoppedService()) != null) stopService(next.getComponent().getClassName());
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                // stopSelf(id) stops the service only if no later start has reached it, as on a phone.
                org.robolectric.shadows.ShadowService service = shadowOf(entry.getValue().get());
                if (service.isStoppedBySelf() && (service.getStopSelfId() <= 0 || service.getStopSelfId() >= lastStart.get(entry.getKey()))) stopService(entry.getKey());
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                continue;
            }
            // Ends on a collection after a looper run, once that run started nothing that still has to run.
            if (quiet && System.currentTimeMillis() >= end) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
            // The app's clock runs with the wall clock, so its delayed posts fall due.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        started.add(intent);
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
        lastStart.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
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
        // A row of a list (a dialog's items) is tapped through its list.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (!(row.getParent() instanceof android.widget.AdapterView)) continue;
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            settle(200);
            return;
        }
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

    /**
     * The system folder picker: the person picks the folder at path, and the app that asked
     * (ACTION_OPEN_DOCUMENT_TREE) gets its tree URI with read, write and persistable grants.
     */
    public void pick(String path) {
        if (!new java.io.File(path).isDirectory()) throw new AssertionError("the picker shows no folder " + path);
        for (int i = stack.size() - 1; i >= 0; i--) {
            org.robolectric.shadows.ShadowActivity.IntentForResult request;
            while ((request = shadowOf(stack.get(i).get()).getNextStartedActivityForResult()) != null) {
                if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction())) continue;
                Intent result = new Intent().setData(ExternalStorageProvider.treeUri(new java.io.File(path))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                stack.get(i).pause().stop();
                shadowOf(stack.get(i).get()).receiveResult(request.intent, Activity.RESULT_OK, result);
                stack.get(i).restart().resume();
                settle(200);
                return;
            }
        }
        throw new AssertionError("no folder picker is open");
    }

    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The person answers the app's pending permission request (the one dialog of that group) with allow or deny. */
    public void permission(String name, boolean allow) {
        String permission = name.contains(".") ? name : "android.permission." + name;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || !answered.add(request)) continue;
            if (!java.util.Arrays.asList(request.requestedPermissions).contains(permission))
                throw new AssertionError("the app asks for " + java.util.Arrays.toString(request.requestedPermissions) + ", not " + permission);
            int[] results = new int[request.requestedPermissions.length];
            if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
            else java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
            stack.get(i).pause();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            stack.get(i).resume();
            settle(200);
            return;
        }
        throw new AssertionError("the app asks for no permission");
    }

    /** The person leaves for the other app the system showed (settings, manager) and comes back. */
    public void comeBack() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle(200);
    }

    /** On the install-sources settings page the person allows this app to install apps. */
    public void allowInstalls() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The phone restarts: its boot count (Settings.Global.BOOT_COUNT) goes up by one. */
    public void reboot() {
        android.content.ContentResolver resolver = app.getContentResolver();
        android.provider.Settings.Global.putInt(resolver, "boot_count", android.provider.Settings.Global.getInt(resolver, "boot_count", 0) + 1);
    }

    /** The root manager: su "allow"s or "deny"s; "absent" takes su off the phone (setup.sh then skips it). */
    public void su(String how) throws java.io.IOException {
        java.nio.file.Path su = java.nio.file.Paths.get("/system/xbin/su"), dir = java.nio.file.Paths.get("/data/local/stubs");
        java.nio.file.Files.createDirectories(dir);
        if (how.equals("absent")) {
            java.nio.file.Files.write(dir.resolve("su.absent"), new byte[0]);
            java.nio.file.Files.deleteIfExists(su);
            return;
        }
        java.nio.file.Files.write(dir.resolve("su.mode"), how.getBytes());
        java.nio.file.Files.deleteIfExists(dir.resolve("su.absent"));
        if (!java.nio.file.Files.exists(su)) {
            java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/bin/su"), su);
            java.nio.file.Files.setPosixFilePermissions(su, java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
        }
    }

    /** The phone's active network is Wi-Fi (on) or has no Wi-Fi transport (off). */
    public void wifi(boolean on) {
        android.net.ConnectivityManager manager = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    /** The person types text into the reply field of the app's notification and sends it. */
    public void reply(String text) throws Exception {
        for (android.app.Notification notification : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            for (android.app.Notification.Action action : notification.actions == null ? new android.app.Notification.Action[0] : notification.actions) {
                if (action.getRemoteInputs() == null) continue;
                android.os.Bundle typed = new android.os.Bundle();
                typed.putCharSequence(action.getRemoteInputs()[0].getResultKey(), text);
                Intent fill = new Intent();
                android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, typed);
                action.actionIntent.send(app, 0, fill);
                settle(200);
                return;
            }
        }
        throw new AssertionError("no notification with a reply field");
    }

    /** A configuration change: the top activity is made again from its saved state. */
    public void recreate() {
        stack.get(stack.size() - 1).recreate();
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
