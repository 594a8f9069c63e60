/*
 * Stores the access mode in the "access" preferences and exposes the busy flags the screens
 * consult before switching it. running and importing are claimed and released by other classes;
 * isRunning and isBusy combine them with the flags of ImportService, PairingService and
 * DirectoryAccess. getMode never returns an out-of-range value and setMode throws on one, so
 * callers that index by mode can rely on 0..4.
 */
package app.saf;

import android.content.Context;

import com.Evdenia.ImportService;
import com.Evdenia.PairingService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The chosen way to reach the game folders, kept in the "access" preferences: 0 Shizuku, 1 Root,
 * 2 SAF, 3 Data direct, 4 driver.
 */
public abstract class AccessMode {
    // Delete-injection in progress; DialogActionListener claims it, ActionTask releases it.
    public static final AtomicBoolean running = new AtomicBoolean();
    // Held by ImportService's worker while it imports.
    public static final AtomicBoolean importing = new AtomicBoolean();
    /**
     * Indexed by mode, so its order must match the numbers 0..4 in the class comment; getLabel
     * guards the index.
     */
    private static final String[] LABELS = {"Shizuku", "Root", "SAF 目录授权", "Data 直读", "驱动授权"};

    public static boolean isValid(int mode) { return mode >= 0 && mode < 5; }

    // A stored value that is not a mode falls back to Shizuku.
    public static int getMode(Context context) {
        // A missing key also gives 0, Shizuku.
        int mode = context.getSharedPreferences("access", Context.MODE_PRIVATE).getInt("mode", 0);
        return isValid(mode) ? mode : 0;
    }

    public static void setMode(Context context, int mode) {
        if (!isValid(mode)) throw new IllegalArgumentException("访问方式无效");
        // apply writes to disk later, but the in-memory preferences change at once, so a following
        // getMode already sees the new mode.
        context.getSharedPreferences("access", Context.MODE_PRIVATE).edit().putInt("mode", mode).apply();
    }

    public static String getLabel(int mode) { return isValid(mode) ? LABELS[mode] : "未知方式"; }

    // Data direct and driver read the game folder with the app's own storage permission.
    public static boolean needsStoragePermission(int mode) { return mode == 3 || mode == 4; }

    // The modes that write from this app's process ask the user to quit the game first.
    public static boolean requiresGameClosed(int mode) { return mode >= 2 && mode < 5; }

    // An import or a delete is running.
    public static boolean isRunning() { return running.get() || importing.get() || ImportService.running; }

    // Root check, delete, import or pairing running: the mode must not change meanwhile.
    public static boolean isBusy() { return DirectoryAccess.rootCheckRunning.get() || isRunning() || PairingService.running; }
}
