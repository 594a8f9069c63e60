/*
 * Sends one slice of a file's bytes to the bridge's staging session as a timed task, and zeroes
 * its private copy once sent or abandoned. The started and aborted flags are both guarded by the
 * object's lock and decide whether abort() or call() wins, so an aborted slice is never sent.
 */
package app.saf;

import android.os.RemoteException;

import com.Evdenia.IBridge;

import java.util.Arrays;
import java.util.concurrent.Callable;

// 取消检查与开始标记在同一把锁内完成，避免取消后仍写入。
public final class ChunkWriteTask implements Callable {
    public final IBridge bridge;
    public final String sessionId;
    public final int offset;
    public final byte[] chunk;
    public boolean aborted;
    public boolean started;

    public ChunkWriteTask(IBridge bridge, String sessionId, int offset, byte[] source, int length) {
        this.bridge = bridge;
        this.sessionId = sessionId;
        this.offset = offset;
        // Copies length bytes starting at offset in source; the same offset is then sent as the
        // slice's position in the staged file.
        this.chunk = Arrays.copyOfRange(source, offset, offset + length);
    }

    public final synchronized void abort() {
        if (!started) {
            aborted = true;
            Arrays.fill(chunk, (byte) 0);
        }
    }

    @Override
    public final Object call() throws RemoteException, InterruptedException {
        synchronized (this) {
            if (aborted) throw new InterruptedException();
            started = true;
        }
        try {
            bridge.stageChunk(sessionId, offset, chunk);
        } finally {
            Arrays.fill(chunk, (byte) 0);
        }
        return null;
    }
}
