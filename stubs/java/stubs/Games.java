/*
 * Sets up, in Robolectric's package and launcher shadows, a game installed for the main user or
 * for a profile, and can lay out its data folders on the host disk with the owners and mode a
 * device would show.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import core.GameResource;

/**
 * Stand-in for the game apps on the phone: installs a game package for a user (the main user, or
 * a profile such as an app clone) and makes its data folder on disk, as the game's first start
 * does. The folders live at the device paths the app names (/storage/emulated/USER/... and, for
 * the app-private game, /data/user/USER/...). Another user's copy is listed and started through
 * LauncherApps (Launcher, a shadow named in robolectric.properties).
 */
public final class Games {
    private Games() {}

    /** Installs the game for the user; withFolder also makes its data folder and mod folder. */
    public static GameResource install(String packageName, int userId, boolean withFolder) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        GameResource game = new GameResource(packageName, userId);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        if (userId == 0) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.uid = 10200;
            info.applicationInfo.enabled = true;
            shadowOf(context.getPackageManager()).installPackage(info);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo() {{
                activityInfo = new android.content.pm.ActivityInfo();
                activityInfo.packageName = packageName;
                activityInfo.name = main.getClassName();
            }});
        } else {
            UserHandle user = UserHandle.getUserHandleForUid(userId * 100000);
            shadowOf(context.getSystemService(UserManager.class)).addProfile(0, userId, "clone " + userId, 0);
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = packageName;
            info.uid = userId * 100000 + 10200;
            info.enabled = true;
            shadowOf(context.getSystemService(LauncherApps.class)).addApplicationInfo(user, packageName, info);
            // Its launcher entry, which LauncherApps.getActivityList lists for that user.
            android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
            activity.packageName = packageName;
            activity.name = main.getClassName();
            activity.applicationInfo = info;
            Object entry = ReflectionHelpers.callConstructor(LauncherActivityInfoInternal.class, ClassParameter.from(android.content.pm.ActivityInfo.class, activity),
                    ClassParameter.from(android.content.pm.IncrementalStatesInfo.class, null), ClassParameter.from(UserHandle.class, user));
            shadowOf(context.getSystemService(LauncherApps.class)).addActivity(user, ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                    ClassParameter.from(Context.class, context), ClassParameter.from(LauncherActivityInfoInternal.class, entry)));
        }
        if (withFolder) Files.createDirectories(new File(game.getModPath()).toPath());
        // As the game's first start leaves it: the app-private folder is the game's own uid's; the
        // one on shared storage is open to the ext_data_rw group (1078), which the shell uid has.
        if (withFolder) {
            try (Stream<java.nio.file.Path> walk = Files.walk(new File(game.getDataRoot()).getParentFile().toPath())) {
                for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) walk::iterator) {
                    if (game.isLenovoPackage()) ShadowPosix.setOwner(path, userId * 100000 + 10200, userId * 100000 + 10200);
                    else {
                        ShadowPosix.setOwner(path, -1, 1078);
                        Files.setAttribute(path, "unix:mode", 02770);
                    }
                }
            }
        }
        return game;
    }

    /** The system side of LauncherApps.startMainActivity: starts the game's main activity in that user. */
    @Implements(LauncherApps.class)
    public static class Launcher extends ShadowLauncherApps {
        /**
         * The platform starts the activity in the given user and applies the source bounds and the
         * options bundle. This stub instead starts it from the test's application, passes the user
         * only as an intent extra, and ignores bounds and options.
         */
        @Implementation
        protected void startMainActivity(ComponentName component, UserHandle user, android.graphics.Rect bounds, android.os.Bundle options) {
            RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(component).putExtra(Intent.EXTRA_USER, user).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Removes every data folder of the known games, as uninstalling them would. */
    public static void wipe() throws IOException {
        for (String packageName : GameResource.knownPackages) {
            for (int user : new int[]{0, 10, 11}) {
                delete(new File(new GameResource(packageName, user).getDataRoot()).getParentFile());
            }
        }
    }

    public static void delete(File root) throws IOException {
        if (!root.exists()) return;
        try (Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
        }
    }
}
