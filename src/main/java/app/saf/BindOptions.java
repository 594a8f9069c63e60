/*
 * Holds the settings of one Shizuku user service and turns them into the options Bundle the
 * Shizuku server reads. Callers set the public fields after construction, then call bundle;
 * BridgeRequest kind 2 passes bundle(false) to removeUserService.
 */
package app.saf;

import android.content.ComponentName;
import android.os.Bundle;

/**
 * Options of a Shizuku user service. bundle(true) gives the addUserService options,
 * bundle(false) the removeUserService ones.
 */
public final class BindOptions {
    public final ComponentName component;
    // ConnectionRegistry key; null shares one connection per service class.
    public String key;
    // Process name suffix, and the service tag when instanceName is null.
    public String tag;
    public int version;
    // Daemon: the service outlives the app process.
    public boolean daemon;
    // Asks the server to create a new service process on every bind.
    public boolean alwaysRecreate;
    // Service tag of one instance, so the server keeps it apart from others.
    public String instanceName;

    public BindOptions(ComponentName component) { this.component = component; }

    public Bundle bundle(boolean add) {
        Bundle options = new Bundle();
        options.putParcelable("shizuku:user-service-arg-component", component);
        // The tag key prefers instanceName, so add and remove address the same instance as long as
        // neither field changes between the two calls.
        options.putString("shizuku:user-service-arg-tag", instanceName != null ? instanceName : tag);
        // Only the add bundle carries the process name, version and flags; the remove bundle names
        // the service by component and tag alone.
        if (add) {
            options.putString("shizuku:user-service-arg-process-name", tag);
            options.putInt("shizuku:user-service-arg-version-code", version);
            options.putBoolean("shizuku:user-service-arg-daemon", daemon);
            options.putBoolean("shizuku:user-service-arg-always-recreate", alwaysRecreate);
        }
        return options;
    }
}
