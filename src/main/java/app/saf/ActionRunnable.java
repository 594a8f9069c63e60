/*
 * Runs one of three UI follow-ups chosen by kind, with value as its argument and value 0 as the
 * success case. Kind 0 reports the result of an authorization request on a MainActivity, kind 1
 * sets the activity's region and rebuilds its detail page, and any other kind finishes a
 * permission request on a ConnectionActivity. The activity is cast to the type its kind needs, so
 * a mismatched pair throws ClassCastException.
 */
package app.saf;

import android.app.Activity;
import android.content.Intent;

import com.Evdenia.ConnectionActivity;
import com.Evdenia.MainActivity;
import com.Evdenia.PairingService;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Activity activity;
    public final int value;

    public ActionRunnable(Activity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.activity;
                // The result is dropped while the activity is inactive, and importPending then
                // keeps its old value.
                if (mainActivity.active) {
                    mainActivity.importPending = false;
                    mainActivity.showStatus(this.value == 0 ? "已授权，请再次点击所需操作" : "未授权，请进入授权中心重试");
                    mainActivity.refreshUi();
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.activity;
                mainActivity.region = this.value;
                mainActivity.buildDetailPage();
                return;
            }
            default: {
                ConnectionActivity connectionActivity = (ConnectionActivity) this.activity;
                // Cleared before the branch, so it is reset whatever value is.
                connectionActivity.permissionAsked = false;
                // Value 0 starts PairingService with the connect action. Any other value instead
                // sets PairingService's shared stage to 5 and stores a cancellation message.
                if (this.value == 0) {
                    connectionActivity.startPairingService(new Intent(connectionActivity, PairingService.class).setAction("connect"));
                } else {
                    PairingService.stage = 5;
                    PairingService.message = "授权已取消。需要连接时，点击“授权并连接”可再次确认。";
                }
                // Runs in both branches, so the UI reflects either the started service or the new
                // stage and message.
                connectionActivity.updateUi();
                return;
            }
        }
    }
}
