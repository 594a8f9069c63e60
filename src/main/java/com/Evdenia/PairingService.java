package com.Evdenia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.saf.BackgroundTask;
import app.saf.NsdDiscoveryTask;
import app.saf.ServiceQueue;

/**
 * Wireless-debugging work in a foreground service, one job at a time on its own thread: discover
 * (find the pairing window and wait for the code), pair (extras code, port), connect (optional
 * connectionPort), download (the manager APK into files/shizuku.apk), cancel. A pair request
 * replaces a job that is still searching or waiting for the code. The screens read the statics.
 * Stages: 0 idle, 1 searching for the pairing window, 2 waiting for the code, 3 pairing,
 * 4 connecting and starting Shizuku, 5 authorization refused (ActionRunnable), 6 stopped,
 * 7 downloading, 8 download failed, 10 download done.
 */
public final class PairingService extends Service {
    public static volatile boolean running;
    /** Set by the connect step when the Shizuku manager must be opened to finish starting. */
    public static volatile boolean managerSleeping;
    public static volatile int stage;
    /** Percent; below 0 the progress is indeterminate. */
    public static volatile int progress = -1;
    public static volatile String message = "";
    static volatile int pairingPort;
    public AtomicBoolean job;
    public Thread worker;
    public int lastStartId;

    public static boolean isAwaitingCode() {
        return running && stage == 2;
    }

    /** A new pair request is taken while the running job still searches or waits for the code. */
    public static boolean canRetry() {
        return running && (stage == 1 || stage == 2);
    }

    /** The pairing port found by the last search, 0 while none. */
    public static int savedPort() {
        return pairingPort;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        if (action.equals("cancel")) {
            if (running) finish(job, 6, "连接操作已取消。", true);
            else stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Started through startForegroundService: foreground at once, even for a refused request.
        startForeground(1, notification());
        String code = intent == null ? null : intent.getStringExtra("code");
        Bundle reply = intent == null ? null : RemoteInput.getResultsFromIntent(intent);
        if (code == null && reply != null) code = String.valueOf(reply.getCharSequence("code")).trim();
        int port = intent == null ? 0 : intent.getIntExtra(action.equals("pair") ? "port" : "connectionPort", 0);
        boolean known = action.equals("discover") || action.equals("connect") || action.equals("download")
                || action.equals("pair") && code != null && code.matches("[0-9]{6}") && port > 0;
        if (running) {
            if (!action.equals("pair") || !canRetry()) return START_NOT_STICKY;
            if (!known) {
                message = "请输入配对窗口中的六位配对码。";
                getSystemService(NotificationManager.class).notify(1, notification());
                return START_NOT_STICKY;
            }
            // The code replaces the search: the old job ends quietly.
            job.set(false);
            worker.interrupt();
        } else if (!known) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        AtomicBoolean current = new AtomicBoolean(true);
        String pairCode = code;
        job = current;
        running = true;
        worker = new Thread(() -> work(current, action, pairCode, port), "pairing");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public final synchronized void onDestroy() {
        if (job != null && job.getAndSet(false)) {
            worker.interrupt();
            running = false;
            stage = 6;
        }
        super.onDestroy();
    }

    public final void work(AtomicBoolean current, String action, String code, int port) {
        try {
            switch (action) {
                case "discover" -> discover(current);
                case "pair" -> {
                    update(current, 3, -1, "正在配对…");
                    pairDevice(code, port);
                    getSharedPreferences("wireless", MODE_PRIVATE).edit().putBoolean("paired", true).apply();
                    connect(current, 0);
                }
                case "connect" -> connect(current, port);
                default -> download(current);
            }
            finish(current, stage, message, false);
        } catch (InterruptedException e) {
            // Cancelled or replaced: whoever stopped this job owns the state now.
        } catch (Exception e) {
            finish(current, stage == 7 ? 8 : 6, e.getMessage() == null ? "连接操作失败。" : e.getMessage(), false);
        }
    }

    /** Publishes a step of the given job; a stopped job ends here. */
    public final synchronized void update(AtomicBoolean current, int newStage, int newProgress, String text) throws InterruptedException {
        if (!current.get()) throw new InterruptedException();
        stage = newStage;
        progress = newProgress;
        message = text;
        getSystemService(NotificationManager.class).notify(1, notification());
    }

    /** Ends the given job if it is still the current one; the result stays as a plain notification. */
    public final synchronized void finish(AtomicBoolean current, int newStage, String text, boolean remove) {
        if (current != job || !current.getAndSet(false)) return;
        if (worker != Thread.currentThread()) worker.interrupt();
        stage = newStage;
        message = text;
        running = false;
        if (remove) stopForeground(STOP_FOREGROUND_REMOVE);
        else {
            stopForeground(STOP_FOREGROUND_DETACH);
            getSystemService(NotificationManager.class).notify(1, notification());
        }
        stopSelf(lastStartId);
    }

    public final Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // High importance, so the code field shows over the system's pairing dialog.
        manager.createNotificationChannel(new NotificationChannel("pairing", "无线调试连接", NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(this, "pairing")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(isAwaitingCode() ? "输入六位配对码" : "Shizuku 连接")
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setOngoing(running)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ConnectionActivity.class), PendingIntent.FLAG_IMMUTABLE));
        if (running) builder.setProgress(100, Math.max(progress, 0), progress < 0);
        // The reply comes back as a "pair" request with the found port; the code is the RemoteInput result.
        if (isAwaitingCode()) builder.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_edit), "输入配对码",
                PendingIntent.getService(this, 1, new Intent(this, PairingService.class).setAction("pair").putExtra("port", pairingPort),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addRemoteInput(new RemoteInput.Builder("code").setLabel("六位配对码").build()).build());
        return builder.build();
    }

    public final void discover(AtomicBoolean current) throws Exception {
        pairingPort = 0;
        update(current, 1, -1, "正在查找配对窗口。请在无线调试中点“使用配对码配对设备”。");
        int port = find(current, true, 300_000L).getPort();
        pairingPort = port;
        update(current, 2, -1, "配对端口：" + port + "。请在通知中输入配对窗口里的六位配对码。");
        // A "pair" request or a cancel ends the wait.
        Thread.sleep(600_000L);
        throw new IOException("等待配对码超时，请重新打开配对窗口。");
    }

    public final void connect(AtomicBoolean current, int port) throws Exception {
        update(current, 4, -1, "正在连接无线调试…");
        if (port <= 0) port = find(current, false, 30_000L).getPort();
        connectAndStart(port);
    }

    /** Pairs with adbd's pairing service (TLS, SPAKE2 and PeerInfo): a later step. */
    public final void pairDevice(String code, int port) throws Exception {
        throw new UnsupportedOperationException("无线配对尚未接入，请先在 Shizuku 中完成配对。");
    }

    /** Connects to adbd over TLS on port and starts Shizuku: a later step. */
    public final void connectAndStart(int port) throws Exception {
        throw new UnsupportedOperationException("无线调试连接尚未接入，请先在 Shizuku 中启动服务。");
    }

    /**
     * Finds this device's pairing (or connect) service by mDNS and resolves its port. Other phones
     * on the same Wi-Fi advertise too, so only a host that is one of this device's addresses counts.
     */
    @SuppressWarnings("deprecation")
    public final NsdServiceInfo find(AtomicBoolean current, boolean pairing, long timeoutMillis) throws Exception {
        NsdManager nsd = getSystemService(NsdManager.class);
        AtomicInteger error = new AtomicInteger();
        CountDownLatch started = new CountDownLatch(1);
        ServiceQueue queue = new ServiceQueue(error, started);
        new NsdDiscoveryTask(current, nsd, pairing, queue, error, started).run();
        try {
            started.await(5, TimeUnit.SECONDS);
            long end = SystemClock.elapsedRealtime() + timeoutMillis;
            for (long left; error.get() == 0 && (left = end - SystemClock.elapsedRealtime()) > 0; ) {
                NsdServiceInfo found = queue.services.poll(left, TimeUnit.MILLISECONDS);
                if (found == null) break;
                ServiceQueue resolved = new ServiceQueue(new AtomicInteger(), new CountDownLatch(1));
                nsd.resolveService(found, resolved);
                resolved.answered.await(10, TimeUnit.SECONDS);
                NsdServiceInfo info = resolved.services.poll();
                if (info != null && info.getHost() != null && NetworkInterface.getByInetAddress(info.getHost()) != null) return info;
            }
            if (error.get() != 0) throw new IOException("无法搜索无线调试服务（错误 " + error.get() + "），请确认已连接 Wi-Fi。");
            throw new IOException(pairing ? "未找到配对窗口。请在无线调试中点“使用配对码配对设备”后重试。"
                    : "未找到无线调试连接端口。请开启无线调试，或在备用连接中填写连接端口。");
        } finally {
            new BackgroundTask(nsd, queue, 2).run();
        }
    }

    /** Downloads the manager APK from the `wireless` setting download_url into files/shizuku.apk. */
    public final void download(AtomicBoolean current) throws Exception {
        update(current, 7, 0, "正在下载 Shizuku…");
        File part = new File(getFilesDir(), "shizuku.apk.part");
        HttpURLConnection connection = (HttpURLConnection) new URL(getSharedPreferences("wireless", MODE_PRIVATE).getString("download_url",
                "https://github.com/RikkaApps/Shizuku/releases/download/v13.5.4/shizuku-v13.5.4.r1049.0e53409-release.apk")).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("下载失败（HTTP " + status + "），请检查网络后重试。");
            long total = connection.getContentLengthLong(), done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (!current.get()) throw new InterruptedException();
                    if (percent != progress) update(current, 7, percent, message);
                }
            }
            if (total > 0 && done != total) throw new IOException("下载不完整，请重试。");
            // Renamed only when complete, so files/shizuku.apk is never a partial file.
            if (!part.renameTo(new File(getFilesDir(), "shizuku.apk"))) throw new IOException("无法保存安装包。");
        } finally {
            connection.disconnect();
            part.delete();
        }
        update(current, 10, 100, "下载完成，请安装 Shizuku。");
    }
}
