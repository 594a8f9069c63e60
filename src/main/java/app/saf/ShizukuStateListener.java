/*
 * Handles the Shizuku binder state messages of the handler it is added to. Only what 1 is handled
 * and reported as consumed; every other message returns false.
 */
package app.saf;

import android.os.Handler;
import android.os.Message;

import com.Evdenia.BridgeConnection;

/**
 * Added once per process by ShizukuBridge.connect: when the Shizuku binder dies (what 1), the
 * current bridge connection fails.
 */
public final class ShizukuStateListener implements Handler.Callback {
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 1) return false;
        BridgeConnection current = ShizukuBridge.connection;
        // The field is null when no bind attempt is current.
        if (current != null) current.fail("Shizuku 已停止，请重新启动并连接");
        return true;
    }
}
