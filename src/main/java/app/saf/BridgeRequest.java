/*
 * Callable wrapping one of two binder calls, chosen by kind, and returning the call's result as an
 * Object.
 */
package app.saf;

import com.Evdenia.IBridge;

import java.util.concurrent.Callable;

/**
 * kind 1 asks the bridge for its identity (the handshake); kind 2 removes the user service that
 * the given BindOptions name, as left by an older version.
 */
public final class BridgeRequest implements Callable<Object> {
    public final Object target;
    public final int kind;

    public BridgeRequest(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object call() throws Exception {
        if (kind == 1) return ((IBridge) target).identity();
        // Any kind other than 1 takes this branch and expects target to be a BindOptions.
        return PermissionMonitor.service().removeUserService(null, ((BindOptions) target).bundle(false));
    }
}
