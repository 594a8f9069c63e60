/*
 * Thread factory whose threads are daemons named by pool kind. The numbered kinds count per
 * factory instance.
 */
package app.saf;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named by pool: kind 0 the directory/status probe, 1 the timed Shizuku calls,
 * 2 the bitmap decoder. A daemon thread never keeps the process alive.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        String name;
        switch (kind) {
            // All probe threads share one name and do not advance the counter.
            case 0: name = "access-probe"; break;
            // incrementAndGet starts the suffix at 1 and keeps numbers unique when threads are
            // created concurrently.
            case 1: name = "timed-call-" + count.incrementAndGet(); break;
            default: name = "bitmap-decode-" + count.incrementAndGet();
        }
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }
}
