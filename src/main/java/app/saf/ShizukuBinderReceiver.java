/*
 * Takes the binder from a broadcast's BinderContainer extra and passes it, with this app's package
 * name, to PermissionMonitor. A broadcast without the extra or with a null binder is ignored.
 */
package app.saf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import moe.shizuku.api.BinderContainer;

public final class ShizukuBinderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        BinderContainer container = intent.getParcelableExtra("moe.shizuku.privileged.api.intent.extra.BINDER");
        if (container != null && container.binder != null) { Log.i("ShizukuProvider", "binder received from broadcast"); PermissionMonitor.handleBinder(container.binder, context.getPackageName()); }
    }
}
