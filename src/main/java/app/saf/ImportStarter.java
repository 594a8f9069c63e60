/*
 * Posted to the UI thread after access is confirmed, it either asks the user to confirm deleting
 * an item's imported files or starts ImportService for it. It rechecks state first. It does
 * nothing if the activity is inactive, it aborts with a status message if the access mode differs
 * from the one checked, and it stops if AccessMode is busy. An import starts only for a known
 * region and when neither ImportService nor AccessMode reports an import running.
 */
package app.saf;

import core.GameResource;
import android.content.Context;
import android.content.Intent;

import com.Evdenia.ImportService;
import com.Evdenia.MainActivity;

public final class ImportStarter implements Runnable {
    public final MainActivity activity;
    public final int mode;
    public final GameResource item;
    public final boolean delete;

    public ImportStarter(MainActivity activity, int mode, GameResource item, boolean delete) {
        this.activity = activity;
        this.mode = mode;
        this.item = item;
        this.delete = delete;
    }

    @Override
    public final void run() {
        MainActivity instance = this.activity;
        if (!instance.active) return;
        instance.busy = false;
        if (mode != AccessMode.getMode(instance)) {
            instance.showStatus("访问方式已变化，请重新选择操作");
            instance.refreshUi();
            return;
        }
        // busy was cleared just above, so only AccessMode.isBusy can stop the run here.
        if (instance.busy || AccessMode.isBusy()) return;
        instance.refreshUi();
        // delete true asks to confirm deleting imported files. False starts an import.
        if (delete) {
            // The message names the region and whether the item is the main app (user 0) or a
            // clone with its user id. The confirm button hands the item to a DialogActionListener
            // of kind 2.
            new TrackedAlertDialogBuilder(instance).setTitle("删除注入").setMessage("将删除" + GameResource.regionNameOf(item.packageName) + "（" + (item.userId == 0 ? "主应用" : "分身 · " + item.userId) + "）的导入文件。\n\n只处理该游戏、该区服的导入清单；保留同目录其他文件、子目录和所有文件夹。\n\n请先退出游戏。").setNegativeButton("取消", null).setPositiveButton("删除", new DialogActionListener(instance, item, 2)).show();
        } else if (!GameDirUtil.isKnownRegion(instance.currentRegionId())) {
            instance.showStatus("资源文件尚未接入");
        } else if (!ImportService.running && !AccessMode.importing.get()) {
            // Writes the initial last status and clears verified in the state preferences before
            // the service starts. apply saves the change asynchronously.
            instance.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putString("last", "准备导入…").putBoolean("verified", false).apply();
            // The service receives the region id, the current access mode, the package name and
            // the user id as extras.
            instance.startForegroundService(new Intent(instance, ImportService.class).putExtra("brand", instance.currentRegionId()).putExtra("mode", AccessMode.getMode(instance)).putExtra("package", item.packageName).putExtra("user", item.userId));
        }
    }
}
