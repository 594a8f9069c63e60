/*
 * Starts DNS-SD discovery for either the ADB wireless pairing service or the ADB TLS connect
 * service, reporting results to the given listener. If starting discovery throws, it stores -1 in
 * the shared error code and counts down the latch, so a thread waiting for an answer is released.
 */
package app.saf;

import android.net.nsd.NsdManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NsdDiscoveryTask implements Runnable {
    public final AtomicBoolean running;
    public final NsdManager nsdManager;
    public final boolean pairing;
    public final ServiceQueue listener;
    public final AtomicInteger errorCode;
    public final CountDownLatch answered;

    public NsdDiscoveryTask(AtomicBoolean running, NsdManager nsdManager, boolean pairing, ServiceQueue listener, AtomicInteger errorCode, CountDownLatch answered) {
        this.running = running;
        this.nsdManager = nsdManager;
        this.pairing = pairing;
        this.listener = listener;
        this.errorCode = errorCode;
        this.answered = answered;
    }

    @Override
    public final void run() {
        // The flag is checked only here, so a task that finds it cleared returns without starting
        // discovery and without counting down the latch.
        if (!running.get()) return;
        // pairing selects the ADB wireless pairing service, otherwise the ADB TLS connect
        // service.
        String serviceType = pairing ? "_adb-tls-pairing._tcp." : "_adb-tls-connect._tcp.";
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception e) {
            errorCode.set(-1);
            answered.countDown();
        }
    }
}
