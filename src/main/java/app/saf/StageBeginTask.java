/*
 * Opens a staging session on the bridge as a timed task; importFile sets cancelled and reads
 * sessionId under this object's lock when it gives up.
 */
package app.saf;

import android.os.RemoteException;

import com.Evdenia.IBridge;

import java.util.concurrent.Callable;

// 开始暂存会话；若调用期间已被取消，则撤销刚建立的会话。
public final class StageBeginTask implements Callable {
    public final IBridge bridge;
    public final String fileName;
    public final int size;
    public final String hash;
    public boolean cancelled;
    public String sessionId;

    public StageBeginTask(IBridge bridge, String fileName, int size, String hash) {
        this.bridge = bridge;
        this.fileName = fileName;
        this.size = size;
        this.hash = hash;
    }

    @Override
    public final Object call() throws RemoteException, InterruptedException {
        synchronized (this) {
            // A task cancelled before it runs opens no session at all.
            if (cancelled) throw new InterruptedException();
        }
        String id = bridge.stageBegin(fileName, size, hash);
        boolean shouldAbort;
        synchronized (this) {
            // One locked block both stores the id and reads cancelled. So either importFile sees
            // the id and cancels the session, or this task sees the cancel and aborts it.
            sessionId = id;
            shouldAbort = cancelled;
        }
        if (!shouldAbort) return id;
        try { bridge.stageAbort(id); } catch (Exception ignored) { }
        throw new InterruptedException();
    }
}
