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

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.saf.BackgroundTask;
import app.saf.NsdDiscoveryTask;
import app.saf.PairingAuth;
import app.saf.PeerInfo;
import app.saf.PermissionMonitor;
import app.saf.ServiceQueue;
import app.saf.ShizukuBridge;
import app.saf.ShizukuPermissionTask;
import app.saf.TimedExecutor;

import javax.crypto.Cipher;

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
    /**
     * True from the moment a job is accepted until finish or onDestroy ends it; the notification
     * uses it to decide on ongoing state and the progress bar.
     */
    public static volatile boolean running;
    /** Set by the connect step when the Shizuku manager must be opened to finish starting. */
    public static volatile boolean managerSleeping;
    public static volatile int stage;
    /** Percent; below 0 the progress is indeterminate. */
    public static volatile int progress = -1;
    public static volatile String message = "";
    /**
     * Set by discover, cleared to 0 at the start of each search, and put into the notification's
     * reply intent as its "port" extra.
     */
    static volatile int pairingPort;
    /**
     * The flag of the current job; finish ignores any job whose flag is not this object.
     */
    public AtomicBoolean job;
    public Thread worker;
    /**
     * Kept so that finish can close it. Closing unblocks a socket read, which Thread.interrupt
     * alone does not end.
     */
    public volatile Socket socket;
    /**
     * Updated on every request, so stopSelf(lastStartId) in finish stops the service only if no
     * newer start has arrived.
     */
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
        // The method is synchronized with update and finish, so job, worker and the statics change
        // together.
        lastStartId = startId;
        // A null intent or action becomes "", which is no known action and ends the service below.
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
        // When the code comes from the notification's reply, the RemoteInput result is used. A
        // missing field becomes the text "null", which fails the six-digit check.
        if (code == null && reply != null) code = String.valueOf(reply.getCharSequence("code")).trim();
        // A pair request carries the pairing port under "port"; every other action reads the
        // optional "connectionPort", which defaults to 0.
        int port = intent == null ? 0 : intent.getIntExtra(action.equals("pair") ? "port" : "connectionPort", 0);
        // && binds tighter than ||, so only pair needs a six-digit code and a positive port. For
        // example, the code "12345" or a port of 0 makes a pair request unknown.
        boolean known = action.equals("discover") || action.equals("connect") || action.equals("download")
                || action.equals("pair") && code != null && code.matches("[0-9]{6}") && port > 0;
        if (running) {
            // While a job runs, everything except a pair request during the search or the code
            // wait is dropped, and the running job keeps the foreground notification.
            if (!action.equals("pair") || !canRetry()) return START_NOT_STICKY;
            // A malformed code during the wait only updates the hint; the old job keeps waiting
            // for a valid one.
            if (!known) {
                message = "请输入配对窗口中的六位配对码。";
                getSystemService(NotificationManager.class).notify(1, notification());
                return START_NOT_STICKY;
            }
            // The code replaces the search: the old job ends quietly.
            job.set(false);
            // The interrupt wakes the old worker from awaitCode's sleep or another blocking wait.
            // work swallows the resulting InterruptedException, and any later finish from that
            // worker is ignored because job no longer points to its flag.
            worker.interrupt();
        } else if (!known) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Each job gets its own flag, captured by the lambda, so a replaced worker's later update
        // or finish calls act only on its own cleared flag.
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
        // getAndSet lets only one of onDestroy and finish publish a job's end. A job that has
        // already finished leaves the statics as they are.
        if (job != null && job.getAndSet(false)) {
            worker.interrupt();
            running = false;
            stage = 6;
        }
        super.onDestroy();
    }

    public final void work(AtomicBoolean current, String action, String code, int port) {
        try {
            // "download" and any other action fall to the default branch, though onStartCommand
            // only accepts known actions.
            switch (action) {
                case "discover" -> discover(current);
                case "pair" -> {
                    update(current, 3, -1, "正在配对…");
                    // A wrong code leaves the pairing window open for another one.
                    if (!pairDevice(code, port)) awaitCode(current, port, "配对失败：配对码不正确。请重新输入配对窗口里的六位配对码。");
                    // awaitCode always ends by throwing, so this line runs only after pairDevice
                    // has returned true.
                    getSharedPreferences("wireless", MODE_PRIVATE).edit().putBoolean("paired", true).apply();
                    // Port 0 makes connect look up the connection port by mDNS.
                    connect(current, 0);
                }
                case "connect" -> connect(current, port);
                default -> download(current);
            }
            // A normal ending keeps the last published stage and message; for connect that is
            // stage 0 with an empty message. If connect has already finished the job to ask for
            // authorization, the flag is cleared and this call does nothing.
            finish(current, stage, message, false);
        } catch (InterruptedException e) {
            // Cancelled or replaced: whoever stopped this job owns the state now.
        } catch (Exception e) {
            // A failure during the download (stage 7) is shown as stage 8 and every other failure
            // as stage 6; a null exception message falls back to a generic text.
            finish(current, stage == 7 ? 8 : 6, e.getMessage() == null ? "连接操作失败。" : e.getMessage(), false);
        }
    }

    /** Publishes a step of the given job; a stopped job ends here. */
    public final synchronized void update(AtomicBoolean current, int newStage, int newProgress, String text) throws InterruptedException {
        // The flag is checked under the same lock as finish, so a cancelled job cannot overwrite
        // the state after finish has published its end.
        if (!current.get()) throw new InterruptedException();
        stage = newStage;
        progress = newProgress;
        message = text;
        getSystemService(NotificationManager.class).notify(1, notification());
    }

    /** Ends the given job if it is still the current one; the result stays as a plain notification. */
    public final synchronized void finish(AtomicBoolean current, int newStage, String text, boolean remove) {
        // current != job drops a late finish from a replaced job, and getAndSet turns a second
        // finish for the same job into a no-op.
        if (current != job || !current.getAndSet(false)) return;
        // Skipped when the worker ends its own job, so that it does not interrupt its own thread.
        if (worker != Thread.currentThread()) worker.interrupt();
        try {
            // Closing the socket makes a blocked read in pairDevice or connectAndStart throw,
            // which ends the worker.
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        stage = newStage;
        message = text;
        running = false;
        // remove is true only for the cancel request, which drops the notification; every other
        // ending detaches it and posts the final text.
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
        // A progress below 0 shows an indeterminate bar. For example, -1 gives setProgress(100, 0,
        // true), while 40 gives a fixed bar at 40.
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
        // Cleared first, so savedPort reads 0 during the new search instead of a stale port.
        pairingPort = 0;
        update(current, 1, -1, "正在查找配对窗口。请在无线调试中点“使用配对码配对设备”。");
        // Waits up to 300 000 ms, five minutes, for the pairing service to appear.
        int port = find(current, true, 300_000L).getPort();
        awaitCode(current, port, "配对端口：" + port + "。请在通知中输入配对窗口里的六位配对码。");
    }

    /** Waits at stage 2 for the code of the pairing window on port; a "pair" request or a cancel ends the wait. */
    public final void awaitCode(AtomicBoolean current, int port, String text) throws Exception {
        pairingPort = port;
        update(current, 2, -1, text);
        // The sleep is the wait itself: a pair request or a cancel interrupts it, and after 600
        // 000 ms, ten minutes, without either one the job fails with the timeout message.
        Thread.sleep(600_000L);
        throw new IOException("等待配对码超时，请重新打开配对窗口。");
    }

    public final void connect(AtomicBoolean current, int port) throws Exception {
        // A running Shizuku (root or ADB started) needs no wireless debugging: the bridge is bound.
        if (!PermissionMonitor.isBinderAlive()) {
            update(current, 4, -1, "正在连接无线调试…");
            // With no port given, the connection service is looked up by mDNS for up to 30
            // seconds.
            if (port <= 0) port = find(current, false, 30_000L).getPort();
            connectAndStart(port);
        }
        // Shizuku runs but has not allowed this app yet: this job ends and asks; the granted answer
        // starts "connect" again.
        if (!PermissionMonitor.isServiceAvailable()) {
            finish(current, 0, "请在 Shizuku 弹窗中允许连接。", false);
            // The authorization request is made only after finish has published stage 0 and the
            // prompt, so the screens already show the prompt.
            TimedExecutor.runWithTimeout("请求 Shizuku 授权", 2500L, new ShizukuPermissionTask(1));
            return;
        }
        update(current, 4, -1, "正在连接导入服务…");
        ShizukuBridge.connect(this);
        // Stage 0 with an empty message marks success; work's final finish publishes exactly these
        // values.
        update(current, 0, -1, "");
    }

    /**
     * Pairs with adbd's pairing service as adb does: TLS 1.3 with the app's certificate, SPAKE2 keyed
     * with the code and the exported keying material, then the sealed PeerInfo exchange that hands
     * adbd the app's public key. False when adbd refuses the code (its window stays open).
     */
    public final boolean pairDevice(String code, int port) throws Exception {
        byte[][] exported = new byte[1][];
        // The socket is closed even when TLS or a read fails. Errors from open or the handshake
        // propagate and end the job; only failures after the handshake count as a wrong code.
        try (Socket socket = open(port)) {
            TlsClientProtocol tls = tls(socket, exported);
            DataInputStream in = new DataInputStream(tls.getInputStream());
            OutputStream out = tls.getOutputStream();
            try {
                // The password is the six code bytes followed by the 64 exported bytes, 70 in all.
                // copyOf pads to 70 and arraycopy fills positions 6 to 69; onStartCommand
                // guarantees the six ASCII digits.
                byte[] password = Arrays.copyOf(code.getBytes(StandardCharsets.US_ASCII), 6 + 64);
                System.arraycopy(exported[0], 0, password, 6, 64);
                PairingAuth auth = new PairingAuth(password);
                packet(out, 0, auth.msg);
                // The peer's reply must also be a type 0 packet; its payload completes the
                // exchange that yields the shared key.
                byte[] key = auth.key(packet(in, 0));
                // The record carries the app's adb public key and the package name, ended by a
                // NUL, with type byte 0.
                PeerInfo mine = new PeerInfo((adbPublicKey() + " " + getPackageName() + "\0").getBytes(StandardCharsets.US_ASCII), (byte) 0);
                // The record is always sealed as a fixed 8192-byte buffer: byte 0 is the type, the
                // data follows, and the rest stays zero.
                byte[] plain = new byte[8192];
                plain[0] = mine.type;
                System.arraycopy(mine.data, 0, plain, 1, mine.data.length);
                packet(out, 1, PairingAuth.gcm(Cipher.ENCRYPT_MODE, key, 0, plain));
                // adbd's own record (its GUID) opens only with the same key: the code matched.
                PairingAuth.gcm(Cipher.DECRYPT_MODE, key, 0, packet(in, 1));
                return true;
            } catch (IOException | GeneralSecurityException e) {
                // A refused code shows up as a failed read or decryption after the handshake, so
                // it returns false instead of ending the job.
                return false;
            }
        }
    }

    /**
     * Connects to adbd's TLS port as adb does (CNXN, the STLS upgrade with the paired key's
     * certificate, CNXN), runs the Shizuku start script in a shell: stream and waits for the
     * started server's binder.
     */
    public final void connectAndStart(int port) throws Exception {
        StringBuilder output = new StringBuilder();
        try (Socket socket = open(port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int[] head = new int[3];
            // The first message carries the "host::" banner. The reply must be the TLS request,
            // otherwise this flow stops with the message below.
            message(out, 0x4e584e43, 0x01000001, 1 << 20, "host::\0");
            message(in, head);
            if (head[0] != 0x534c5453) throw new IOException("无线调试未要求 TLS 连接，无法继续。");
            // After the TLS request is answered, the same socket is wrapped in TLS without an
            // export buffer, and the first message read through the wrapper is the device's
            // connect reply.
            message(out, 0x534c5453, 0x01000000, 0, "");
            TlsClientProtocol tls;
            try {
                tls = tls(socket, null);
                in = new DataInputStream(tls.getInputStream());
                out = tls.getOutputStream();
                message(in, head);
            } catch (IOException e) {
                // A failure in either the handshake or that first read is reported as a rejected
                // key, which asks the user to pair again.
                throw new IOException("无线调试拒绝了本应用的密钥，请重新配对。", e);
            }
            // Opens a shell stream with local id 1; the acknowledgements below reuse id 1 together
            // with the device's id from head[1].
            message(out, 0x4e45504f, 1, 0, "shell:sh /storage/emulated/0/Android/data/moe.shizuku.privileged.api/start.sh\0");
            // OKAY, then the output in WRTE messages (each acknowledged), then CLSE.
            do {
                byte[] data = message(in, head);
                // continue in a do-while still evaluates the condition, so any message other than
                // output is skipped unless it is the close that ends the loop.
                if (head[0] != 0x45545257) continue;
                output.append(new String(data, StandardCharsets.UTF_8));
                message(out, 0x59414b4f, 1, head[1], "");
            } while (head[0] != 0x45534c43);
        }
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds, for the started server's
        // binder.
        for (int i = 0; i < 100 && !PermissionMonitor.isBinderAlive(); i++) Thread.sleep(100);
        // Started but not reachable: the manager must be opened once to finish.
        managerSleeping = !PermissionMonitor.isBinderAlive();
        if (managerSleeping) throw new IOException("Shizuku 未能启动：" + output.toString().trim() + "。请唤醒 Shizuku 管理器后再连接。");
    }

    /** Connects to adbd on this device; a cancel closes the socket. */
    public final Socket open(int port) throws IOException {
        // Stored in the field before connecting, so a cancel can close it even during the 10
        // second connect wait.
        Socket socket = this.socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 10_000);
        } catch (IOException e) {
            socket.close();
            throw new IOException("无法连接无线调试端口 " + port + "，请确认无线调试已开启。", e);
        }
        // A 30 second read timeout makes a silent peer fail with SocketTimeoutException, an
        // IOException, instead of blocking forever.
        socket.setSoTimeout(30_000);
        return socket;
    }

    /** A pairing packet: version 1, type, big-endian length, payload. Reading checks the type. */
    public static void packet(OutputStream out, int type, byte[] payload) throws IOException {
        // For example, a 32-byte payload of type 0 is sent as 38 bytes: 1, 0, the length 32 in
        // four big-endian bytes, then the payload.
        out.write(ByteBuffer.allocate(6 + payload.length).put((byte) 1).put((byte) type).putInt(payload.length).put(payload).array());
    }

    public static byte[] packet(DataInputStream in, int type) throws IOException {
        byte[] head = new byte[6];
        in.readFully(head);
        int length = ByteBuffer.wrap(head, 2, 4).getInt();
        // The version, the type and a length from 0 to 16384 are checked before allocating, so a
        // corrupt header cannot request a huge buffer.
        if (head[0] != 1 || head[1] != type || length < 0 || length > 16384) throw new IOException("配对数据无效。");
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    /** An ADB message: six little-endian words (command, arg0, arg1, length, byte sum, ~command), data. */
    public static void message(OutputStream out, int command, int arg0, int arg1, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        // The checksum is the sum of the data bytes taken as unsigned values, so it is 0 for empty
        // data.
        for (byte b : data) sum += b & 0xff;
        // For example, "host::\0" is 7 bytes, so 31 bytes are written: the 24-byte header, then
        // the data.
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0).putInt(arg1)
                .putInt(data.length).putInt(sum).putInt(~command).put(data).array());
    }

    /** Reads a message into head (command, arg0, arg1) and returns its data. */
    public static byte[] message(DataInputStream in, int[] head) throws IOException {
        byte[] raw = new byte[24];
        in.readFully(raw);
        ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Only the command and the two arguments are kept. The fourth word sizes the data, and the
        // checksum and the last word are neither read nor checked.
        for (int i = 0; i < 3; i++) head[i] = header.getInt();
        byte[] data = new byte[header.getInt()];
        in.readFully(data);
        return data;
    }

    /** The app's adb key pair, kept as PKCS#8 in files/adbkey; made on first use. */
    public final synchronized KeyPair keys() throws Exception {
        // synchronized so that two callers cannot both generate and rename a new key.
        File file = new File(getFilesDir(), "adbkey");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        // Generated once as a 2048-bit RSA key, and only the private key is stored.
        if (!file.isFile()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            File part = new File(getFilesDir(), "adbkey.part");
            // Written to adbkey.part and then renamed, so an interrupted write never leaves a
            // half-written adbkey that would fail to parse.
            Files.write(part.toPath(), generator.generateKeyPair().getPrivate().getEncoded());
            if (!part.renameTo(file)) throw new IOException("无法保存配对密钥。");
        }
        // The public key is rebuilt from the CRT key's modulus and public exponent, so pairing and
        // later connections always use the same pair.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
        return new KeyPair(rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
    }

    /** adb's public key text: base64 of Android's RSAPublicKey (words, n0inv, n, R^2 mod n, e), little-endian. */
    public final String adbPublicKey() throws Exception {
        RSAPublicKey key = (RSAPublicKey) keys().getPublic();
        BigInteger n = key.getModulus();
        // The buffer is 524 bytes: 4 for the word count 64 (2048 bits in 32-bit words), 4 for
        // n0inv = -(n^-1 mod 2^32), 256 for n, 256 for R^2 mod n, where R = 2^2048 and so R^2 =
        // 2^4096, and 4 for e.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN).putInt(64)
                .putInt(n.modInverse(BigInteger.ONE.shiftLeft(32)).negate().intValue()).put(PairingAuth.le(n, 256))
                .put(PairingAuth.le(BigInteger.ONE.shiftLeft(4096).mod(n), 256)).putInt(key.getPublicExponent().intValue()).array());
    }

    /**
     * TLS 1.3 as adb's client, with a self-signed certificate for the app's key; adbd's own
     * certificate is not checked. exported, when given, receives the 64 bytes of keying material
     * (label "adb-label\0"), which exist only while the handshake completes.
     */
    public final TlsClientProtocol tls(Socket socket, byte[][] exported) throws Exception {
        KeyPair keys = keys();
        X500Name name = new X500Name("CN=adb");
        // A self-signed certificate with subject and issuer CN=adb and serial 1, valid from the
        // epoch and signed with SHA256withRSA by the same key it carries.
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        JcaTlsCrypto crypto = new JcaTlsCryptoProvider().setProvider(new BouncyCastleProvider()).create(new SecureRandom());
        TlsClientProtocol tls = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream());
        tls.connect(new DefaultTlsClient(crypto) {
            @Override
            protected ProtocolVersion[] getSupportedVersions() {
                // Only TLS 1.3 is offered, and pairing's exported keying material comes from that
                // handshake.
                return ProtocolVersion.TLSv13.only();
            }

            @Override
            public TlsAuthentication getAuthentication() {
                return new TlsAuthentication() {
                    @Override
                    public void notifyServerCertificate(TlsServerCertificate server) {
                    }

                    @Override
                    public TlsCredentials getClientCredentials(CertificateRequest request) throws IOException {
                        // TLS 1.3 needs the request's certificate_request_context echoed in the
                        // client certificate; the signature scheme is RSA-PSS with SHA-256.
                        return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, keys.getPrivate(),
                                new Certificate(request.getCertificateRequestContext(), new CertificateEntry[]{new CertificateEntry(
                                        crypto.createCertificate(certificate), null)}), SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
                    }
                };
            }

            @Override
            public void notifyHandshakeComplete() {
                // Taken here because the export needs the finished handshake. tls.connect blocks
                // until then, so exported[0] is set before pairDevice reads it.
                if (exported != null) exported[0] = context.exportKeyingMaterial("adb-label\0", null, 64);
            }
        });
        return tls;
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
            // The result is ignored, so after 5 seconds without the start signal the loop still
            // runs, and error reports a failed discovery.
            started.await(5, TimeUnit.SECONDS);
            long end = SystemClock.elapsedRealtime() + timeoutMillis;
            // The remaining time is recomputed each round. The loop ends on a discovery error, at
            // the deadline, or when no service arrives before it.
            for (long left; error.get() == 0 && (left = end - SystemClock.elapsedRealtime()) > 0; ) {
                NsdServiceInfo found = queue.services.poll(left, TimeUnit.MILLISECONDS);
                if (found == null) break;
                // Each candidate gets a fresh queue for its resolve answer, which is waited for up
                // to 10 seconds.
                ServiceQueue resolved = new ServiceQueue(new AtomicInteger(), new CountDownLatch(1));
                nsd.resolveService(found, resolved);
                resolved.answered.await(10, TimeUnit.SECONDS);
                NsdServiceInfo info = resolved.services.poll();
                // getByInetAddress returns null for an address that is not bound to this device,
                // which filters out services from other devices on the network.
                if (info != null && info.getHost() != null && NetworkInterface.getByInetAddress(info.getHost()) != null) return info;
            }
            if (error.get() != 0) throw new IOException("无法搜索无线调试服务（错误 " + error.get() + "），请确认已连接 Wi-Fi。");
            throw new IOException(pairing ? "未找到配对窗口。请在无线调试中点“使用配对码配对设备”后重试。"
                    : "未找到无线调试连接端口。请开启无线调试，或在备用连接中填写连接端口。");
        } finally {
            // Runs in finally, so it runs whether a service was found, the search failed or the
            // thread was interrupted.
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
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException e) {
                throw new IOException("无法连接下载服务器，请检查网络后重试。", e);
            }
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("下载失败（HTTP " + status + "），请检查网络后重试。");
            // getContentLengthLong returns -1 when the server sends no length.
            long total = connection.getContentLengthLong(), done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, 5 MB done of 20 MB gives 25. Without a length the percent stays
                    // -1 and the bar is indeterminate.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    // Checked after every chunk, so a cancel stops the transfer at the next read.
                    if (!current.get()) throw new InterruptedException();
                    // Published only when the percent changes, at most about 101 times for a known
                    // length, and the current message is kept.
                    if (percent != progress) update(current, 7, percent, message);
                }
            }
            // With a known length, a stream that ends early is rejected instead of renamed.
            if (total > 0 && done != total) throw new IOException("下载不完整，请重试。");
            // Renamed only when complete, so files/shizuku.apk is never a partial file.
            if (!part.renameTo(new File(getFilesDir(), "shizuku.apk"))) throw new IOException("无法保存安装包。");
        } finally {
            connection.disconnect();
            // After a successful rename the part file no longer exists, so this only removes a
            // failed or cancelled download.
            part.delete();
        }
        // Stage 10 at 100 percent; work then ends the job with these values.
        update(current, 10, 100, "下载完成，请安装 Shizuku。");
    }
}
