/*
 * Drives the steps of the import flow that follow a result, chosen by kind. Kind 1 touches no UI:
 * it builds the next runnable and posts it to the activity's handler. That runnable is kind 2 with
 * the found instances, or ImportErrorRunnable on failure. Every other kind clears busy and stops
 * if the activity is inactive. Otherwise it continues the import, offers an instance picker, or
 * reports a missing game directory. The delete flag is handed unchanged to every follow-up, so the
 * whole flow stays an import or a delete.
 */
package app.saf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.os.UserManager;

import com.Evdenia.MainActivity;

import java.util.ArrayList;
import java.util.List;

import core.GameResource;

/**
 * kind 0: a SAF grant was saved for the GameResource in data, so the import (or delete) goes on.
 * kind 1: off the UI thread, finds the installed instances of the region of the package named by
 * data (that game, and the app-private game of the same region) and posts kind 2, which imports
 * the only one or offers a picker. kind 3: the GameDirException in data;
 * offers to start the game, check again or switch to SAF. delete is the delete flag of the flow.
 */
public final class ImportResultRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object data;
    public final boolean delete;

    public ImportResultRunnable(MainActivity activity, Object data, boolean delete, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.delete = delete;
    }

    @Override
    public final void run() {
        MainActivity act = activity;
        if (kind == 1) {
            Runnable callback;
            try {
                // Any failure in the lookup, including data of the wrong type, becomes an
                // ImportErrorRunnable, so the handler always gets exactly one follow-up.
                callback = new ImportResultRunnable(act, findInstances(act.getApplicationContext(), (String) data), delete, 2);
            } catch (Exception e) {
                callback = new ImportErrorRunnable(act, e, delete);
            }
            act.handler.post(callback);
            return;
        }
        // Cleared before the active check, so a flow that ends while the activity is inactive
        // still leaves busy false.
        act.busy = false;
        if (!act.active) return;
        switch (kind) {
            case 0:
                act.showStatus("目录授权已保存");
                act.refreshUi();
                act.tryImport((GameResource) data, delete);
                break;
            case 2: {
                @SuppressWarnings("unchecked")
                List<GameResource> items = (List<GameResource>) data;
                act.refreshUi();
                if (items.isEmpty()) { act.showStatus("当前用户未安装该游戏"); break; }
                // One instance is imported without asking; two or more go to a picker. For
                // example, the main user and a clone with user id 10 give entries ending in 主应用
                // and 分身 · 10. Some items have no region prefix, depending on GameResource's game
                // check.
                if (items.size() == 1) { act.tryImport(items.get(0), delete); break; }
                String[] names = new String[items.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = (items.get(i).isDeltaForceGame() ? "" : GameResource.regionNameOf(items.get(i).packageName) + " · ")
                            + (items.get(i).userId == 0 ? "主应用" : "分身 · " + items.get(i).userId);
                new TrackedAlertDialogBuilder(act).setTitle("选择游戏实例")
                        .setItems(names, new PickerClickListener(act, items, delete, 1))
                        .setNegativeButton("取消", null).show();
                break;
            }
            // Kind 3, and any kind other than 0 to 2, lands here and needs data to be a
            // GameDirException.
            default: {
                GameDirException error = (GameDirException) data;
                act.showStatus("未找到游戏目录，请先启动一次游戏");
                act.refreshUi();
                AlertDialog.Builder dialog = new TrackedAlertDialogBuilder(act).setTitle("未找到游戏目录")
                        .setMessage(error.instance.getDataRoot() + "\n\n请先启动一次游戏并完成资源下载，退出游戏后再返回导入。")
                        .setPositiveButton("启动游戏", new DialogActionListener(act, error, 3))
                        .setNeutralButton("重新检查", new ConfirmClickListener(act, error, delete, 0));
                // Data direct or driver may simply not see the folder; SAF can still reach it.
                if (AccessMode.getMode(act) != 2)
                    dialog.setNegativeButton("改用 SAF 授权", new ConfirmClickListener(act, error, delete, 1));
                dialog.show();
            }
        }
    }

    // The copies of the region's games (the package, and the app-private game of the same region)
    // in this user and its profiles (work profile, app clones).
    private static List<GameResource> findInstances(Context context, String region) {
        // Each package in knownPackages whose region matches that of the given package is looked
        // up in every profile of this user. Only enabled installs count.
        List<GameResource> items = new ArrayList<>();
        UserHandle self = android.os.Process.myUserHandle();
        LauncherApps apps = context.getSystemService(LauncherApps.class);
        for (String packageName : GameResource.knownPackages) {
            if (GameDirUtil.regionForPackage(packageName) != GameDirUtil.regionForPackage(region)) continue;
            for (UserHandle user : context.getSystemService(UserManager.class).getUserProfiles()) {
                try {
                    // The current user is queried through PackageManager, other profiles through
                    // LauncherApps. A package missing for a user throws and is skipped. The user
                    // id is the uid divided by 100000, e.g. uid 1010123 gives 10.
                    ApplicationInfo info = user.equals(self) ? context.getPackageManager().getApplicationInfo(packageName, 0)
                            : apps.getApplicationInfo(packageName, 0, user);
                    if (info != null && info.enabled)
                        items.add(new GameResource(packageName, (user.equals(self) ? android.os.Process.myUid() : info.uid) / 100000));
                } catch (Exception ignored) {
                    // Not installed for that user.
                }
            }
        }
        return items;
    }
}
