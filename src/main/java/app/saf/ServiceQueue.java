/*
 * Serves as both the NSD discovery listener and the NSD resolve listener during wireless-debugging
 * pairing, and feeds one blocking queue. The callbacks arrive on NSD threads, so results pass
 * through the thread-safe queue, the AtomicInteger and the latch rather than through plain fields.
 */
package app.saf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects wireless-debugging services for PairingService. As a discovery listener it queues the
 * services found and drops lost ones; as a resolve listener it queues the resolved service.
 * answered is released once discovery started or failed, or the resolve answered; a failure code
 * goes to errorCode.
 */
public final class ServiceQueue implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
    public final LinkedBlockingQueue<NsdServiceInfo> services = new LinkedBlockingQueue<>();
    public final AtomicInteger errorCode;
    public final CountDownLatch answered;

    public ServiceQueue(AtomicInteger errorCode, CountDownLatch answered) {
        this.errorCode = errorCode;
        this.answered = answered;
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int code) {
        // The code is stored before the latch is released, so a waiter that wakes up sees it.
        errorCode.set(code);
        answered.countDown();
    }

    /**
     * A stop result, whether it succeeded or failed, neither sets errorCode nor releases the
     * latch.
     */
    @Override
    public final void onStopDiscoveryFailed(String serviceType, int code) {
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
        answered.countDown();
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        services.offer(info);
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        // BackgroundTask kind 3 handles the lost service synchronously, on this callback thread.
        new BackgroundTask(this, info, 3).run();
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo info, int code) {
        errorCode.set(code);
        answered.countDown();
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo info) {
        // The resolved service is queued before the latch opens, so a waiter that wakes up finds
        // it in the queue.
        services.offer(info);
        answered.countDown();
    }
}
