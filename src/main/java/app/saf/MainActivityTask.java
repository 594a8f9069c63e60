/*
 * Runs one activity operation per code and is mostly posted to the activity's handler from
 * background work. Codes 3 to 6 first check that the activity is still active, so a result that
 * arrives late is dropped; code 4 also requires the activity to be resumed.
 */
package app.saf;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.Evdenia.MainActivity;

// 按 action 执行 MainActivity 的各项操作。
public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity act = activity;
        switch (action) {
            case 0:
                act.buildHomePage(); break;
            case 1:
                act.openAccessCenter(); break;
            case 2:
                try {
                    // Requests the Shizuku permission with a 2.5 second limit; if the request
                    // fails or times out, code 3 is posted to report it and clear the pending
                    // import.
                    TimedExecutor.runWithTimeout("打开授权窗口", 2500L, new ShizukuPermissionTask(2));
                } catch (Exception e) {
                    act.handler.post(new MainActivityTask(act, 3));
                }
                break;
            case 3:
                if (act.active) {
                    act.importPending = false;
                    act.showStatus("授权窗口未响应，请在连接中心重试。");
                }
                break;
            case 4:
                if (act.active && act.resumed) {
                    act.refreshUi();
                }
                break;
            case 5:
                if (act.active) {
                    // Clears busy without a message, the quiet counterpart of code 6.
                    act.busy = false;
                    act.refreshUi();
                }
                break;
            case 6:
                if (act.active) {
                    act.busy = false;
                    act.showStatus("请完成游戏资源下载，退出游戏后再返回导入。");
                    act.refreshUi();
                }
                break;
            default:
                // Any unlisted code opens the official channel; if no app can handle the link, the
                // channel handle is copied to the clipboard instead.
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/official")));
                } catch (ActivityNotFoundException e) {
                    act.getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText("官方频道", "@official_channel"));
                    Toast.makeText(act, "频道已复制", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
