/*
 * Keeps one process-wide connection to a privileged background service started through Shizuku,
 * and carries file copies, commands and staged uploads over it. connect() builds or reuses the
 * connection under connectLock and publishes it in the volatile connection and binder fields. The
 * other methods read binder once, and on a failure they call reportUnresponsive so that the next
 * connect() rebuilds the connection. Every blocking remote call goes through TimedExecutor with a
 * time limit.
 */
package app.saf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.Evdenia.BridgeConnection;
import com.Evdenia.BridgeService;
import com.Evdenia.IBridge;

import core.GameResource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ShizukuBridge {

    // connectLock 串行化建连，stageLock 串行化文件暂存。
    public static final ReentrantLock connectLock = new ReentrantLock();
    public static final ReentrantLock stageLock = new ReentrantLock();
    // 仅由 connectLock 保护。
    public static boolean listenerRegistered;
    public static boolean legacyCleaned;
    public static final AtomicLong bindCounter = new AtomicLong();
    /**
     * Set before binding, so that disconnect and reportUnresponsive can also reach an attempt that
     * is still in progress.
     */
    public static volatile BridgeConnection connection;
    /**
     * The live remote interface; while it is null, callers fail at once with the default
     * ShizukuException.
     */
    public static volatile IBridge binder;

    /**
     * Must run off the main thread, and returns only once a service that answers the exact
     * handshake is attached. It waits at most 2 seconds for another connect in progress, then
     * fails rather than queueing.
     */
    public static void connect(Context context) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("连接需在后台线程执行");
            }
            if (!connectLock.tryLock(2, TimeUnit.SECONDS)) {
                throw new ShizukuException("正在建立连接，请稍后重试", null);
            }
            try {
                if (!listenerRegistered) {
                    ShizukuStateListener listener = new ShizukuStateListener();
                    synchronized (PermissionMonitor.listenerLock) {
                        PermissionMonitor.listeners.add(new ListenerHolder(listener));
                    }
                    listenerRegistered = true;
                }
                // 所有会阻塞的 Shizuku/Binder 调用都经 TimedExecutor 带超时执行。
                int uid = (Integer) TimedExecutor.runWithTimeout("检查 Shizuku", 3000L, new ShizukuPermissionTask(0));
                // 后台返回的握手串必须与此完全一致。
                String handshake = "bridge:5:evdenia:1:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:7678eb658748c0dd2ecb16fcfa4db38390c5df9704f9ebb630358e7aa4adc8ed:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:0000000000000000000000000000000000000000000000000000000000000000:41854398227c32b77fdbf673c62e123f4afda3de95deaea2b7e7a68e46258ac5:0a76954735cf4271f037dae4b840c390f57aad22798ac38787d68e1772d842de:"
                        + uid;
                // A cached binder is reused only if it answers ping, returns the exact handshake,
                // is the binder the current connection holds, and can be re-attached; in every
                // other case a fresh bind follows.
                IBridge cached = binder;
                if (cached != null && cached.asBinder().pingBinder()) {
                    try {
                        BridgeConnection old = connection;
                        Object peer = TimedExecutor.runWithTimeout("检查后台", 3000L, new BridgeRequest(cached, 1));
                        if (handshake.equals(peer) && old != null && old.binder == cached && old.attach(cached)) {
                            return;
                        }
                    } catch (InterruptedException e) { throw e; }
                    catch (Exception ex) {
                        Log.w("VsToolBridge", "cached handshake failed type=" + ex.getClass().getSimpleName());
                    }
                }
                // The old connection is torn down and binder is cleared before binding, so no
                // caller keeps using a service that failed these checks.
                BridgeConnection old = connection;
                if (old != null) { disconnect(old); }
                binder = null;
                int serviceVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                // 旧版后台清理每个进程只做一次。
                if (!legacyCleaned) {
                    legacyCleaned = true;
                    BindOptions cleanup = new BindOptions(new ComponentName(context, BridgeService.class));
                    cleanup.tag = "adb_bridge";
                    cleanup.version = serviceVersion;
                    try {
                        TimedExecutor.runWithTimeout("清理旧版后台", 2000L, new BridgeRequest(cleanup, 2));
                    } catch (Exception e) { Log.w("VsToolBridge", "legacy cleanup failed type=" + e.getClass().getSimpleName()); }
                }

                ShizukuException lastFailure = null;
                // At most two attempts are made. Each attempt returns, throws, or records its
                // error in lastFailure, so lastFailure is non-null when the loop ends.
                for (int attempt = 0; attempt < 2; attempt++) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    BindOptions args = new BindOptions(new ComponentName(context, BridgeService.class));
                    args.daemon = false; args.tag = "adb_bridge";
                    args.alwaysRecreate = false; args.version = serviceVersion; args.instanceName = "vstool_bridge_5_" + android.os.Process.myPid() + "_" + bindCounter.incrementAndGet();
                    BridgeConnection next = new BridgeConnection(args, uid, serviceVersion);
                    connection = next;
                    Log.i("VsToolBridge", "bind begin uid=" + uid + " serviceVersion=" + serviceVersion + " attempt=" + (attempt + 1));
                    try {
                        TimedExecutor.runWithTimeout("启动 Shizuku 后台", 5000L, new ServiceCall(next, args, 2));
                        // The attempt waits up to 8 seconds on the connection's latch after the
                        // start call; disconnect also releases this latch.
                        if (!next.latch.await(8, TimeUnit.SECONDS)) {
                            throw new ShizukuException("Shizuku 已启动，但后台未返回；已尝试重建，请重新连接", null);
                        }
                        if (next.failure != null) throw next.failure;
                        IBridge nextBinder = next.binder;
                        if (nextBinder == null || !nextBinder.asBinder().pingBinder()) throw new ShizukuException("Shizuku 后台已退出，请重新连接", null);
                        Object peer = TimedExecutor.runWithTimeout("检查后台版本", 3000L, new BridgeRequest(nextBinder, 1));
                        if (!handshake.equals(peer)) throw new ShizukuException("Shizuku 后台版本或身份不一致，请重新连接", null);
                        // The death recipient is linked only after the handshake passes, and
                        // attach must still succeed afterwards.
                        nextBinder.asBinder().linkToDeath(next.deathRecipient, 0);
                        if (!next.attach(nextBinder)) throw new ShizukuException("Shizuku 后台已断开，请重新连接", null);
                        Log.i("VsToolBridge", "connected uid=" + uid + " serviceVersion=" + serviceVersion + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - next.startNanos));
                        return;
                    } catch (InterruptedException e) { disconnect(next); Thread.currentThread().interrupt(); throw e; }
                    catch (Exception e) {
                        lastFailure = e instanceof ShizukuException ? (ShizukuException) e : new ShizukuException("Shizuku 后台连接失败：" + e.getMessage(), e);
                        Log.w("VsToolBridge", "bind failed uid=" + uid + " serviceVersion=" + serviceVersion + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - next.startNanos) + " type=" + e.getClass().getSimpleName());
                        disconnect(next);
                        // When Shizuku itself has stopped, a second attempt cannot help, so the
                        // loop stops at once.
                        if (!PermissionMonitor.isBinderAlive()) throw new ShizukuException("Shizuku 已停止，请重新启动并连接", e);
                    }
                }
                throw lastFailure;
            } finally {
                connectLock.unlock();
            }
        } catch (Throwable t) {
            // Passes any Throwable out unchanged, including checked ones, even though connect
            // declares none.
            throw rethrow(t);
        }
    }

    /**
     * Under the connection's lock, marks it cancelled, releases its latch so a waiting connect()
     * stops, and removes its death link. The shared fields are cleared only if this is still the
     * current connection, so a newer one survives.
     */
    public static void disconnect(BridgeConnection expected) {
        boolean interrupted;
        synchronized (expected) {
            expected.cancelled = true;
            expected.latch.countDown();
            if (expected.binder != null) {
                try { expected.binder.asBinder().unlinkToDeath(expected.deathRecipient, 0); }
                catch (Exception ignored) { }
            }
            if (connection == expected) { binder = null; connection = null; }
        }
        // The interrupt flag is cleared so that the two timed cleanup calls can run, and it is
        // restored in the finally block; failures in either call are only logged.
        interrupted = Thread.interrupted();
        try {
            try {
                TimedExecutor.runWithTimeout("清理后台连接", 2000L, new ShizukuSetTask(expected, 0));
            } catch (Exception e) { Log.w("VsToolBridge", "detach failed type=" + e.getClass().getSimpleName()); }
            try {
                TimedExecutor.runWithTimeout("移除旧后台", 2000L, new ShizukuSetTask(expected, 1));
            } catch (Exception e) { Log.w("VsToolBridge", "remove failed type=" + e.getClass().getSimpleName()); }
        } finally { if (interrupted) Thread.currentThread().interrupt(); }
    }

    /**
     * Runs a full MOD copy with a 95 second limit. The reply must begin with OK and a newline, and
     * the rest must be COPY_READY_ATOMIC or COPY_READY_EXISTING for mode probe, or COPY_WRITTEN or
     * COPY_UNCHANGED for any other mode. For example, OK, a newline, COPY_WRITTEN and a newline
     * returns COPY_WRITTEN.
     */
    public static String copyModFile(String mode, GameResource game, String source, String expectedHash) {
        try {
            IBridge current = binder;
            if (current == null) throw new ShizukuException();
            try {
                String reply = (String) TimedExecutor.runWithTimeout("完整 MOD 文件复制", 95000L, new ModCopyCall(current, mode, game, source, expectedHash));
                if (reply == null || !reply.startsWith("OK\n")) {
                    throw new IOException(reply == null ? "后台未确认文件复制" : reply.replaceFirst("^ERROR\\n", "").trim());
                }
                String result = reply.substring(3).trim();
                if ("probe".equals(mode) ? !"COPY_READY_ATOMIC".equals(result) && !"COPY_READY_EXISTING".equals(result)
                        : !"COPY_WRITTEN".equals(result) && !"COPY_UNCHANGED".equals(result)) {
                    throw new IOException("后台未确认文件复制结果");
                }
                return result;
            } catch (ShizukuException e) {
                // Only a ShizukuException marks the binder unresponsive; the IOExceptions above
                // leave the connection in place.
                reportUnresponsive(current);
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Fails the current connection only if binder is still the one that failed, so a late report
     * cannot tear down a newer connection. When no connection is recorded, it only clears a
     * matching binder.
     */
    public static void reportUnresponsive(IBridge failed) {
        BridgeConnection expected = connection;
        if (expected != null) {
            synchronized (expected) {
                if (binder == failed) expected.fail("Shizuku 后台未响应，请重新连接");
            }
        } else if (binder == failed) {
            binder = null;
        }
    }

    /**
     * Any exception, such as one from ping, counts as disconnected.
     */
    public static boolean isConnected() {
        BridgeConnection expected = connection;
        IBridge current = binder;
        try {
            return expected != null && !expected.cancelled && expected.failure == null
                    && current != null && current.asBinder().pingBinder() && PermissionMonitor.isBinderAlive();
        } catch (Exception e) { return false; }
    }

    public static String runCommand(String cmd, int timeout) throws Exception {
        IBridge current = binder;
        if (current == null) throw new ShizukuException();
        try {
            // The wait is the requested seconds clamped to the range 1 to 90, plus 5 spare
            // seconds, while the bridge receives the raw value: a timeout of 200 waits 95000 ms,
            // and a timeout of 0 waits 6000 ms.
            return (String) TimedExecutor.runWithTimeout("Shizuku 后台操作", (Math.max(1, Math.min(timeout, 90)) + 5L) * 1000L, () -> current.run(cmd, timeout));
        } catch (Exception e) { reportUnresponsive(current); throw e; }
    }

    /**
     * Aborts a staging session as a best effort: a null id is ignored, the interrupt flag is
     * cleared around the 1.5 second call and then restored, and errors are dropped.
     */
    public static void cancelStaging(IBridge current, String id) {
        if (id == null) return;
        boolean interrupted = Thread.interrupted();
        try { TimedExecutor.runWithTimeout("取消文件准备", 1500L, new ServiceCall(current, id, 0)); }
        catch (Exception ignored) { }
        finally { if (interrupted) Thread.currentThread().interrupt(); }
    }

    /**
     * Checks the bytes against the package hash before taking the stage lock, then opens a
     * session, sends it in slices and has it checked, all within one 60 second deadline. If the
     * lock cannot be taken within 2 seconds, the throw happens before the try, so the lock is
     * released only when it was held.
     */
    public static void importFile(String assetPath, byte[] data) throws Exception {
        IBridge current = binder;
        if (current == null) throw new ShizukuException();
        String expectedHash = GameDirUtil.getPackageHash(StagedFiles.resourceIndex(assetPath));
        // 先核验，再向后台提交暂存请求。
        StagedFiles.verifyEmbeddedFile(assetPath, expectedHash, data);

        if (!stageLock.tryLock(2, TimeUnit.SECONDS)) throw new ShizukuException("正在准备其他文件，请稍后重试", null);
        String sessionId = null;
        // 整个传输共用 60 秒截止时间，每一步另有单步上限。
        StageBeginTask begin = new StageBeginTask(current, assetPath, data.length, expectedHash);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        try {
            try {
                // Each step gets the smaller of its own cap and the time left. A null or empty id
                // means the service opened no session.
                sessionId = (String) TimedExecutor.runWithTimeout("准备导入文件", remainingMillis(deadline, 12_000), begin);
                if (sessionId == null || sessionId.isEmpty()) throw new ShizukuException("后台未确认文件传输", null);
                // 每次传输 128 KiB。
                for (int offset = 0; offset < data.length; offset += 131072) {
                    ChunkWriteTask chunk = new ChunkWriteTask(current, sessionId, offset, data,
                            Math.min(131072, data.length - offset));
                    // On failure the slice is aborted, so a task still queued after a timeout
                    // never sends its bytes.
                    try { TimedExecutor.runWithTimeout("传输导入文件", remainingMillis(deadline, 8_000), chunk); }
                    catch (Exception e) { chunk.abort(); throw e; }
                }
                TimedExecutor.runWithTimeout("校验导入文件", remainingMillis(deadline, 12_000), new ServiceCall(current, sessionId, 1));
            } catch (Exception failure) {
                String beginSessionId;
                // Setting cancelled and reading the id under the task's own lock means the session
                // is removed either here or by the begin task itself, even if the begin call timed
                // out while still running.
                synchronized (begin) { begin.cancelled = true; beginSessionId = begin.sessionId; }
                cancelStaging(begin.bridge, beginSessionId);
                reportUnresponsive(current);
                throw failure;
            }
        } catch (Throwable t) {
            // sessionId is still null if begin failed, and cancelStaging then does nothing; the
            // lock is released before the error is rethrown.
            cancelStaging(current, sessionId);
            stageLock.unlock();
            throw t;
        }
        stageLock.unlock();
    }

    // 返回距截止时间的剩余毫秒数，最多为 cap；已超时则抛出。
    public static long remainingMillis(long deadline, long cap) throws ShizukuException {
        // For example, 5000 ms left with a cap of 12000 gives 5000, and 30000 ms left gives 12000.
        long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (remaining <= 0) throw new ShizukuException("文件准备超时，请重新连接", null);
        return Math.min(remaining, cap);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the unchecked type variable lets any Throwable escape without a throws
        // clause. The RuntimeException return type only lets callers write throw rethrow(t); the
        // method never returns.
        throw (T) thrown;
    }
}
