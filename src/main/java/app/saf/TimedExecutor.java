/*
 * Runs blocking calls on a small shared pool so that callers wait for a bounded time.
 * runWithTimeout submits the task and waits for it. It cancels the task with interruption when the
 * wait times out or the caller is interrupted. When the task itself fails, its own exception is
 * rethrown unchanged if it is an Exception.
 */
package app.saf;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TimedExecutor {
    /**
     * No idle threads are kept and the SynchronousQueue holds no tasks, so a fifth concurrent task
     * is rejected at once. Idle threads end after 30 s.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 4, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(1));

    /**
     * Runs the task on the shared pool and waits at most {@code timeoutMillis};
     * a full pool or a timeout is reported as {@link ShizukuException}.
     */
    public static Object runWithTimeout(String operation, long timeoutMillis, Callable<Object> task) throws Exception {
        // A caller that is already interrupted fails before anything is submitted.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        Future<Object> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            throw new ShizukuException("Shizuku 后台持续未响应，请重启 Shizuku", e);
        }
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread, but the task stops only if it responds to
            // interruption.
            future.cancel(true);
            throw new ShizukuException(operation.concat("超时，请重新连接"), e);
        } catch (InterruptedException e) {
            future.cancel(true);
            // Restores the interrupt flag before rethrowing, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            // An Error or other non-Exception cause is wrapped in an IOException whose message is
            // operation followed by a failure suffix.
            throw new IOException(operation.concat("失败"), cause);
        }
    }
}
