/*
 * Runs one of six background jobs chosen by kind, with first and second cast to the arguments that
 * kind needs. The jobs are: draining a process's output into a shared buffer, cancelling a copy
 * task, stopping service discovery, removing a discovered service from a queue by name, delivering
 * a binder to registered connections, and a transfer watchdog. The watchdog runs for kind 5 or any
 * unlisted kind, and it reschedules itself on StagedFiles.scheduler until its transfer expires or
 * is replaced. Kinds 0 to 2 swallow every exception, while exceptions in kinds 3 and 4 propagate.
 */
package app.saf;

import android.content.ServiceConnection;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;

import core.GameResource;
import core.StagingSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public BackgroundTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Drains the process output, keeping at most 32 KiB of it.
                Process process = (Process) this.first;
                ByteArrayOutputStream buffer = (ByteArrayOutputStream) this.second;
                try (java.io.InputStream input = process.getInputStream()) {
                    byte[] chunk = new byte[2048];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        // Only the write is locked, so another thread holding the buffer lock sees
                        // whole chunks. Reading from the process happens outside the lock.
                        synchronized (buffer) {
                            // Once 32768 bytes are kept, reading continues but later chunks are
                            // discarded. Example: with 32000 bytes kept and 2048 read, only 768
                            // are written.
                            if (buffer.size() < 32768) {
                                buffer.write(chunk, 0, Math.min(read, 32768 - buffer.size()));
                            }
                        }
                    }
                } catch (Exception ignored) {}
                break;
            }
            case 1: {
                GameResource target = (GameResource) this.first;
                String marker = (String) this.second;
                try {
                    GameDataCopier.cancelTask(target, marker);
                } catch (Exception ignored) {}
                break;
            }
            case 2: {
                android.net.nsd.NsdManager nsdManager = (android.net.nsd.NsdManager) this.first;
                ServiceQueue listener = (ServiceQueue) this.second;
                try {
                    nsdManager.stopServiceDiscovery(listener);
                } catch (Exception ignored) {}
                break;
            }
            case 3: {
                ServiceQueue queue = (ServiceQueue) this.first;
                NsdServiceInfo item = (NsdServiceInfo) this.second;
                // Removes every queued entry whose service name matches, not only the identical
                // object.
                queue.services.removeIf(candidate -> candidate.getServiceName().equals(item.getServiceName()));
                break;
            }
            case 4: {
                BinderConnection binderConnection = (BinderConnection) this.first;
                IBinder binder = (IBinder) this.second;
                // Every registered connection receives the same component and binder, in list
                // order.
                for (ServiceConnection connection : binderConnection.connections) {
                    connection.onServiceConnected(binderConnection.component, binder);
                }
                break;
            }
            // Watchdog for transfer transferId. It does nothing once another transfer has replaced it.
            default: {
                StagingSession session = (StagingSession) this.first;
                String transferId = (String) this.second;
                // Holding the session lock makes checking current and then expiring or
                // rescheduling one step for other users of the session.
                synchronized (session) {
                    Transfer current = session.current;
                    // Acts only while its own transfer is still current. After a replacement it
                    // returns without rescheduling, which ends the chain.
                    if (current != null && current.id.equals(transferId)) {
                        if (session.isExpired(session.current)) {
                            try {
                                session.expire(session.current);
                            } catch (IOException ignored) {
                            }
                        } else {
                            // Nanoseconds left before the transfer reaches timeoutNanos measured
                            // from its start.
                            long maxTransfer = session.timeoutNanos - ( System.nanoTime() - session.current.startNanos );
                            // Nanoseconds left before 120 seconds pass without activity on the
                            // transfer.
                            long stalled = TimeUnit.MILLISECONDS.toNanos( 120000L ) - ( System.nanoTime() - session.current.lastActivityNanos );
                            // Waits until the nearer of the two deadlines. Example: 50 s of
                            // overall limit and 20 s of idle time left give a 20 s delay. Zero or
                            // negative results become 1 ns, so the check runs again at once.
                            StagedFiles.scheduler.schedule(new BackgroundTask(session, transferId, 5), Math.max( 1L, Math.min( maxTransfer, stalled ) ), TimeUnit.NANOSECONDS);
                        }
                    }
                }
                break;
            }
        }
    }
}
