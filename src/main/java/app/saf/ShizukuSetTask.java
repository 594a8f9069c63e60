/*
 * Undoes what ServiceCall kind 2 set up. Kind 0 removes the connection from the BinderConnection
 * found under args.key, and kind 1 asks the server to remove the user service that args describes.
 */
package app.saf;

import com.Evdenia.BridgeConnection;

import java.util.concurrent.Callable;

/**
 * For one bridge connection: kind 0 takes it out of its Shizuku service connection (dropped from
 * ConnectionRegistry once empty), kind 1 removes its user service from the Shizuku server.
 */
public final class ShizukuSetTask implements Callable<Object> {
    public final BridgeConnection connection;
    public final int kind;

    public ShizukuSetTask(BridgeConnection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        BindOptions args = connection.args;
        if (kind == 1) return PermissionMonitor.service().removeUserService(null, args.bundle(false));
        // The key is null when the bind never started, and nothing was registered then.
        BinderConnection owner = (BinderConnection) ConnectionRegistry.connections.get(args.key);
        if (owner != null) {
            owner.connections.remove(connection);
            // The shared Shizuku connection is unregistered only when its last bridge connection
            // leaves. Until then, other attempts under the same key keep receiving death notices.
            if (owner.connections.isEmpty()) ConnectionRegistry.removeConnection(owner);
        }
        return null;
    }
}
