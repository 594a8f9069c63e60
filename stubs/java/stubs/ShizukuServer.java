/*
 * Runs the server side of Shizuku inside the test's JVM. User services are objects built in this
 * process, and calls to them run on the caller's thread; only the uid and binder death are copied
 * from separate processes.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

/**
 * Stand-in for the Shizuku server (app "moe.shizuku.privileged.api"), a process of its own running
 * as root (uid 0) or shell (uid 2000). It hands its binder to the app by the broadcast the Shizuku
 * provider sends, asks the user (the setting of permission()) when the app requests permission and
 * answers through the app's IShizukuApplication, and on addUserService creates the named service
 * class in a "process" of its own uid and passes its binder to the connection. Binders of other
 * processes reach the app as {@link Remote}: calls run as that process's uid (Process.myUid() on
 * the calling thread, see {@link Uid}), and the process can die (removal, stop()), which reaches
 * every death link. Step words: shizuku installed | start root|shell | stop | allow | deny.
 */
public final class ShizukuServer extends IShizukuService.Stub {
    static final String MANAGER = "moe.shizuku.privileged.api";
    static ShizukuServer current;
    static Application phone;
    /** What the user taps in the manager's permission dialog; null: the dialog is left open. */
    static Boolean answer;
    /** The manager keeps the app's grant across server restarts. */
    static boolean granted;

    final int uid;
    final Remote binder;
    final Map<String, Record> services = new HashMap<>();
    volatile IShizukuApplication attached;

    /** A user service: its binder and version. */
    static final class Record {
        Remote binder;
        int version;
    }

    ShizukuServer(int uid) {
        this.uid = uid;
        binder = new Remote(this, uid);
    }

    static void phone() {
        if (phone == RuntimeEnvironment.getApplication()) return;
        // A new test is a new phone: nothing installed, nothing granted.
        if (current != null) current.kill();
        current = null;
        phone = RuntimeEnvironment.getApplication();
        answer = null;
        granted = false;
    }

    /** Installs the manager app (not running). */
    public static synchronized void installManager() {
        phone();
        if (phone.getPackageManager().getLaunchIntentForPackage(MANAGER) != null) return;
        PackageInfo info = new PackageInfo();
        info.packageName = MANAGER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MANAGER;
        info.applicationInfo.enabled = true;
        shadowOf(phone.getPackageManager()).installPackage(info);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = MANAGER;
        main.activityInfo.name = MANAGER + ".MainActivity";
        shadowOf(phone.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MANAGER), main);
    }

    /** Starts the server as uid (0 root, 2000 shell) and sends its binder to the app. */
    public static synchronized void start(int uid) {
        installManager();
        if (current != null) current.kill();
        current = new ShizukuServer(uid);
        uidFile(String.valueOf(uid));
        phone.sendBroadcast(new Intent("moe.shizuku.api.action.BINDER_RECEIVED").setPackage(phone.getPackageName())
                .putExtra("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(current.binder)));
    }

    /** The server process dies, and with it every user service it started. */
    public static synchronized void stop() {
        phone();
        if (current != null) current.kill();
        current = null;
    }

    /** The answer the user gives to the permission dialogs from now on. */
    public static void permission(boolean allow) {
        phone();
        answer = allow;
    }

    /** A harness step: installed | start root|shell | stop | allow | deny. */
    public static void step(String words) {
        switch (words) {
            case "installed": installManager(); break;
            case "start root": start(0); break;
            case "start shell": start(2000); break;
            case "stop": stop(); break;
            case "allow": case "deny": permission(words.equals("allow")); break;
            default: throw new IllegalArgumentException("unknown shizuku step: " + words);
        }
    }

    synchronized void kill() {
        for (Record record : services.values()) record.binder.kill();
        services.clear();
        binder.kill();
        uidFile(null);
    }

    // The running server's uid, where the device's sh (stubs/bin/sh) reads it for its services' children.
    static void uidFile(String uid) {
        try {
            java.nio.file.Path file = java.nio.file.Paths.get("/data/local/stubs/shizuku.uid");
            if (uid == null) java.nio.file.Files.deleteIfExists(file);
            else java.nio.file.Files.write(file, uid.getBytes());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static void enforce() {
        if (!granted) throw new SecurityException("Permission Denial: not granted by Shizuku");
    }

    // What the app's own process sees of a binder the app handed over.
    private static IBinder app(IInterface local) {
        return new Remote(local.asBinder(), null);
    }

    @Override
    public int getUid() {
        enforce();
        return uid;
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", uid);
        // The version is fixed at 13, and the app's args bundle is never read; the real server
        // reports its own version and reads the client's details from args.
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        attached = IShizukuApplication.Stub.asInterface(app(application));
        attached.bindApplication(reply);
    }

    /** The manager shows its dialog; the user's answer goes back to the app on another thread. */
    @Override
    public void requestPermission(int requestCode) {
        Boolean given = answer;
        IShizukuApplication client = attached;
        if (given == null || client == null) return;
        granted = given;
        Bundle result = new Bundle();
        result.putBoolean("shizuku:request-permission-reply-allowed", given);
        new Thread(() -> {
            try { client.dispatchRequestPermissionResult(requestCode, result); }
            catch (RemoteException ignored) { }
        }, "shizuku-permission").start();
    }

    @Override
    public synchronized int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        enforce();
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
        String key = component.getClassName() + ":" + options.getString("shizuku:user-service-arg-tag");
        int version = options.getInt("shizuku:user-service-arg-version-code");
        Record record = services.get(key);
        if (record != null && (version != record.version || options.getBoolean("shizuku:user-service-arg-always-recreate"))) {
            services.remove(key).binder.kill();
            record = null;
        }
        if (record == null) {
            record = new Record();
            record.version = version;
            // The service process runs as this server's uid; its class comes from the app's APK.
            try {
                // Built by its no-argument constructor in this JVM, so its static state is shared
                // with the app; the real server starts a separate process for the service.
                record.binder = new Remote((IBinder) Class.forName(component.getClassName()).getDeclaredConstructor().newInstance(), uid);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot start " + component.getClassName(), e);
            }
            services.put(key, record);
        }
        IShizukuServiceConnection client = IShizukuServiceConnection.Stub.asInterface(app(connection));
        IBinder service = record.binder;
        new Thread(() -> {
            try { client.connected(service); }
            catch (RemoteException ignored) { }
        }, "shizuku-user-service").start();
        return 0;
    }

    /** Removal ends the service's process (its destroy transaction exits it): its binder dies. */
    @Override
    public synchronized int removeUserService(IShizukuServiceConnection connection, Bundle options) {
        enforce();
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
        Record record = services.remove(component.getClassName() + ":" + options.getString("shizuku:user-service-arg-tag"));
        if (record != null) record.binder.kill();
        return 0;
    }

    // Calls the app does not make.
    @Override public int getVersion() { throw new UnsupportedOperationException(); }
    @Override public int checkPermission(String permission) { throw new UnsupportedOperationException(); }
    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { throw new UnsupportedOperationException(); }
    @Override public String getSELinuxContext() { throw new UnsupportedOperationException(); }
    @Override public String getSystemProperty(String name, String defaultValue) { throw new UnsupportedOperationException(); }
    @Override public void setSystemProperty(String name, String value) { throw new UnsupportedOperationException(); }
    @Override public boolean shouldShowRequestPermissionRationale() { throw new UnsupportedOperationException(); }
    @Override public void exit() { throw new UnsupportedOperationException(); }
    @Override public void attachUserService(IBinder binder, Bundle options) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPackageChanged(Intent intent) { throw new UnsupportedOperationException(); }
    @Override public boolean isHidden(int uid) { throw new UnsupportedOperationException(); }
    @Override public void dispatchPermissionConfirmationResult(int uid, int pid, int code, Bundle data) { throw new UnsupportedOperationException(); }
    @Override public int getFlagsForUid(int uid, int mask) { throw new UnsupportedOperationException(); }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { throw new UnsupportedOperationException(); }

    /**
     * A binder of another process as a process holds it: never a local object to it, each call
     * runs as the owner's uid (null: the app's own), and once the owner dies every call fails and
     * the death links fire.
     */
    static final class Remote implements IBinder {
        final IBinder local;
        final Integer uid;
        final List<DeathRecipient> links = new CopyOnWriteArrayList<>();
        volatile boolean alive = true;

        Remote(IBinder local, Integer uid) {
            this.local = local;
            this.uid = uid;
        }

        void kill() {
            if (!alive) return;
            alive = false;
            // Death links fire at once, one after another, on the thread that calls kill. On a
            // device, binderDied arrives later on a binder thread of the process holding the link.
            for (DeathRecipient link : links) link.binderDied();
            links.clear();
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (!alive) throw new DeadObjectException();
            Integer caller = Uid.AS.get();
            Uid.AS.set(uid);
            try { return local.transact(code, data, reply, flags); }
            finally { Uid.AS.set(caller); }
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            if (!alive) throw new DeadObjectException();
            links.add(recipient);
        }

        @Override public boolean unlinkToDeath(DeathRecipient recipient, int flags) { return links.remove(recipient); }
        @Override public boolean pingBinder() { return alive; }
        @Override public boolean isBinderAlive() { return alive; }
        @Override public IInterface queryLocalInterface(String descriptor) { return null; }
        @Override public String getInterfaceDescriptor() throws RemoteException { return local.getInterfaceDescriptor(); }
        /**
         * dump and dumpAsync do nothing here, where a binder of another process would forward the
         * dump to its owner.
         */
        @Override public void dump(FileDescriptor fd, String[] args) { }
        @Override public void dumpAsync(FileDescriptor fd, String[] args) { }
        @Override public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                android.os.ShellCallback callback, android.os.ResultReceiver result) { }
    }

    /** Process.myUid() of the thread that runs a call of another process: that process's uid. */
    @Implements(android.os.Process.class)
    public static final class Uid extends ShadowProcess {
        static final ThreadLocal<Integer> AS = new ThreadLocal<>();

        @Implementation
        protected static int myUid() {
            Integer uid = AS.get();
            return uid != null ? uid : ShadowProcess.myUid();
        }
    }
}
