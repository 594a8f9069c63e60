/*
 * Runs one import at a time on a background thread while holding the shared AccessMode.importing
 * flag. onStartCommand, on the main thread, takes the request and sets up the job, and run does
 * the work. Progress flows from GameDataCopier.runTask into accept, which writes both the
 * notification and the "last" preference. A stop request sets cancelled and starts a separate
 * cancel task that shares the run's marker. When run ends, it clears the flags, writes the outcome
 * and stops the service with the latest start id.
 */
package com.Evdenia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.UUID;
import java.util.function.IntConsumer;

import app.saf.AccessMode;
import app.saf.BackgroundTask;
import app.saf.GameDataCopier;
import core.GameResource;

/**
 * Foreground service that imports the region's resource files into one game instance (extras
 * brand, mode, package, user), then launches the game. Progress and the outcome go to the "state"
 * preferences (last, brand, verified), which MainActivity shows. Action "stop" cancels.
 */
public final class ImportService extends Service implements Runnable, IntConsumer {
    /**
     * Static and volatile so that a start request on the main thread sees a run that the worker
     * thread is still finishing; it is set before the worker starts and cleared by the worker.
     */
    public static volatile boolean running;
    /**
     * brand and mode come from the intent extras and are -1 when missing. They are written before
     * the worker thread starts, which is the only reader.
     */
    public int brand;
    public int mode;
    /**
     * volatile because onStartCommand writes it on the main thread while run reads it on the
     * worker thread for stopSelf.
     */
    public volatile int startId;
    public GameResource game;
    // 32 lowercase hex characters: BundleCommand's cancel marker.
    public String marker;
    /**
     * Once a stop request sets it, accept stops publishing progress, and run reports the cancel
     * message for whatever exception ends the task.
     */
    public volatile boolean cancelled;

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The channel must exist before build's notifications are posted; low importance keeps the
        // frequent progress updates silent.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("import", "导入", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The latest start id, so the worker's stopSelf also covers a later "stop".
        this.startId = startId;
        if (intent != null && "stop".equals(intent.getAction())) {
            // With no run in progress there is nothing to cancel, so the service only stops for
            // this request.
            if (!running) stopSelf(startId);
            else if (!cancelled) {
                // A second stop while cancelling is ignored, so each run starts at most one cancel
                // task.
                cancelled = true;
                update("正在取消导入…", 0);
                // The staged task sees the cancel marker at its next check.
                if (game != null) new Thread(new BackgroundTask(game, marker, 1), "import-cancel").start();
            }
            return START_NOT_STICKY;
        }
        // Every startForegroundService call must be answered with startForeground.
        Notification notification = build("准备导入…", 0);
        // From API 29 the foreground type is passed explicitly; older versions have only the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(1, notification);
        // A repeated start, a restart with a null intent, or another holder of
        // AccessMode.importing leaves the current work alone. running is tested first, so a
        // duplicate request never touches the shared flag.
        if (running || intent == null || !AccessMode.importing.compareAndSet(false, true)) return START_NOT_STICKY;
        running = true;
        cancelled = false;
        brand = intent.getIntExtra("brand", -1);
        mode = intent.getIntExtra("mode", -1);
        marker = UUID.randomUUID().toString().replace("-", "");
        try {
            // A bad package or user makes the constructor throw and leaves game null. run turns
            // that into the invalid-instance failure, so the flag and the notification are still
            // released through the normal ending.
            game = new GameResource(intent.getStringExtra("package"), intent.getIntExtra("user", -1));
        } catch (Exception e) {
            game = null;
        }
        new Thread(this, "import").start();
        return START_NOT_STICKY;
    }

    @Override
    public final void run() {
        SharedPreferences state = getSharedPreferences("state", MODE_PRIVATE);
        // Saved before any work, so the brand is recorded even when the run fails at once.
        state.edit().putInt("brand", brand).apply();
        String result;
        boolean verified = false;
        try {
            if (game == null) throw new IOException("游戏实例无效");
            GameDataCopier.setAccessMode(this, mode);
            accept(0);
            GameDataCopier.runTask(game, brand, "write", marker, this);
            // verified becomes true only when runTask returns normally. A launch failure after
            // that still counts as a verified import and changes only the text.
            verified = true;
            result = "导入完成，已启动游戏";
            try {
                GameDataCopier.launchGame(game);
            } catch (Exception e) {
                result = "导入完成，请手动启动游戏：" + e.getMessage();
            }
        } catch (Exception e) {
            // A cancel reports the cancel text whatever the exception was. Otherwise the exception
            // message is used, or the class name when the message is null.
            result = cancelled ? "导入已取消。已导入文件可通过“删除注入”清理。"
                    : "导入失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
        // Cleared before the outcome is written, so the refresh it triggers finds the page idle.
        AccessMode.importing.set(false);
        running = false;
        state.edit().putString("last", result).putInt("brand", brand).putBoolean("verified", verified).apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    // Progress as "正在导入 N%", which MainActivity's progress bar parses.
    @Override
    public final void accept(int progress) {
        // After a cancel, the notification keeps its cancelling text instead of being overwritten
        // by late progress.
        if (cancelled) return;
        // For example, progress 42 gives "正在导入 42%" in the preference and a bar at 42 of 100 in
        // the notification.
        String text = "正在导入 " + progress + "%";
        getSharedPreferences("state", MODE_PRIVATE).edit().putString("last", text).apply();
        update(text, progress);
    }

    public final void update(String text, int progress) {
        getSystemService(NotificationManager.class).notify(1, build(text, progress));
    }

    public final Notification build(String text, int progress) {
        return new Notification.Builder(this, "import").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("导入游戏资源").setContentText(text).setProgress(100, progress, false)
                .setOngoing(true).build();
    }
}
