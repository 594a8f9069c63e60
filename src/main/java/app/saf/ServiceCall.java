/*
 * Wraps bridge and Shizuku binder calls as Callables; the types of first and second depend on
 * kind. The bind path adds the BridgeConnection to a BinderConnection from ConnectionRegistry
 * before it asks the Shizuku server to add the user service, so a later binder death can reach
 * that connection.
 */
package app.saf;

import com.Evdenia.BridgeConnection;
import com.Evdenia.IBridge;

import java.util.concurrent.Callable;

import moe.shizuku.server.IShizukuService;

/**
 * kind 0 aborts and kind 1 commits the staging session second on bridge first. kind 2 binds the
 * user service for BridgeConnection first with BindOptions second.
 */
public final class ServiceCall implements Callable<Object> {
    public final Object first;
    public final Object second;
    public final int kind;

    public ServiceCall(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        switch (kind) {
            case 0: ((IBridge) first).stageAbort((String) second); return null;
            case 1: ((IBridge) first).stageCommit((String) second); return null;
            default: {
                IShizukuService service = PermissionMonitor.service();
                BindOptions args = (BindOptions) second;
                // Each instance gets its own Shizuku connection, so the death of an earlier
                // instance reaches only its own attempt.
                args.key = args.instanceName;
                BinderConnection owner = ConnectionRegistry.getConnection(args);
                owner.connections.add((BridgeConnection) first);
                return service.addUserService(owner, args.bundle(true));
            }
        }
    }
}
