/*
 * Tracks one bind attempt, whose state only moves forward: a binder is set at most once, the first
 * failure sticks, and cancelled stops the attempt. Whoever waits on latch can then read the
 * volatile binder or failure fields. The synchronized methods keep those checks consistent with
 * ShizukuBridge.connection and ShizukuBridge.binder.
 */
package com.Evdenia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.saf.BindOptions;
import app.saf.BinderDeathRecipient;
import app.saf.ShizukuBridge;
import app.saf.ShizukuException;

import java.util.concurrent.CountDownLatch;

/**
 * One bind attempt of BridgeService through Shizuku. The latch opens when the service binder
 * arrives, on failure, or on cancel.
 */
public final class BridgeConnection implements ServiceConnection {
    public final BindOptions args;
    public final CountDownLatch latch = new CountDownLatch(1);
    public final IBinder.DeathRecipient deathRecipient = new BinderDeathRecipient(this, 0);
    public final long startNanos = System.nanoTime();
    public volatile IBridge binder;
    public volatile ShizukuException failure;
    public volatile boolean cancelled;

    public BridgeConnection(BindOptions args, int uid, int version) {
        this.args = args;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        // Only the first binder counts; a cancelled or failed attempt ignores it.
        if (cancelled || failure != null || binder != null) return;
        // A null binder counts as a failure, which also opens the latch.
        if (service == null) { fail("Shizuku 后台未返回服务，请重新连接"); return; }
        binder = IBridge.Stub.asInterface(service);
        latch.countDown();
    }

    /**
     * A disconnect after a successful bind also marks the attempt as failed, so a later attach
     * returns false.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) { fail("Shizuku 后台已断开，请重新连接"); }

    /**
     * Publishes bridge as the shared binder, only while this attempt is current, not cancelled or
     * failed, holds that same binder, and the binder answers.
     */
    public synchronized boolean attach(IBridge bridge) {
        // pingBinder is checked last, so the remote call is skipped when a cheaper check has
        // already failed.
        if (cancelled || failure != null || binder != bridge || ShizukuBridge.connection != this || !bridge.asBinder().pingBinder()) return false;
        ShizukuBridge.binder = bridge;
        return true;
    }

    // The first failure is kept. Waiters are released, and the shared binder is dropped if this
    // attempt is current.
    public synchronized void fail(String message) {
        // A later fail keeps the first message, but it still opens the latch and may clear the
        // shared binder again.
        if (failure == null) failure = new ShizukuException(message, null);
        latch.countDown();
        if (ShizukuBridge.connection == this) ShizukuBridge.binder = null;
    }
}
