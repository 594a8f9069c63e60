package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserHandle;
import android.os.UserManager;
import android.content.pm.LauncherApps;

import org.robolectric.RuntimeEnvironment;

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
 * the app-private game, /data/user/USER/...).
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
        }
        if (withFolder) Files.createDirectories(new File(game.getSourceDir()).toPath());
        return game;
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
