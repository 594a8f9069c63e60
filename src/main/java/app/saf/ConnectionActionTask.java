/*
 * Carries out one button action of ConnectionActivity, selected by an action code fixed at
 * construction, and is meant to be run or posted on the activity's thread. Most branches read the
 * activity's input fields and the static state of PairingService and ImportService. They then
 * either start PairingService with a "pair", "connect" or "cancel" intent, or call helpers on the
 * activity. The other branches show messages, copy a diagnostic report or toggle detail layouts.
 * Branch 1 posts a new task with code 2 back through the activity handler when its permission
 * request throws.
 */
package app.saf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.widget.Toast;

import com.Evdenia.ConnectionActivity;
import com.Evdenia.ImportService;
import com.Evdenia.PairingService;

public final class ConnectionActionTask implements Runnable {
    /**
     * Codes 0 to 10 each have their own case; any other value falls to default and toggles the
     * connection details layout.
     */
    public final int action;
    public final ConnectionActivity activity;

    public ConnectionActionTask(ConnectionActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // Pairing input is accepted only while no pairing service runs or the running one
                // waits for a code; otherwise the tap is ignored silently.
                if (!PairingService.running || PairingService.isAwaitingCode()) {
                    String code = activity.pairingCodeInput.getText().toString().trim();
                    String portText = activity.pairingPortInput.getText().toString();
                    int port = 0;
                    // At most five digits means parseInt cannot overflow; the range check then
                    // rejects 0 and values such as 70000, leaving port at 0.
                    if (portText != null && portText.trim().matches("[0-9]{1,5}")) {
                        int parsed = Integer.parseInt(portText.trim());
                        if (parsed > 0 && parsed <= 65535) {
                            port = parsed;
                        }
                    }
                    // The trimmed code must be exactly six digits, and the port must be valid; for
                    // example "12345" or port 0 shows the hint message instead.
                    if (code.matches("[0-9]{6}") && port != 0) {
                        activity.startPairingService(new Intent(activity, PairingService.class).setAction("pair")
                                .putExtra("code", code).putExtra("port", port));
                        // The code field is cleared only after the service start call returns, so
                        // a rejected input keeps what the user typed.
                        activity.pairingCodeInput.setText("");
                    } else {
                        activity.showMessage("请填写系统当前配对窗口中的端口和六位配对码。");
                    }
                }
                break;
            }
            case 1: {
                try {
                    // Any exception from the timed request, including one raised when the 2500 ms
                    // limit is hit, is handled by posting code 2.
                    TimedExecutor.runWithTimeout("请求 Shizuku 授权", 2500L, new ShizukuPermissionTask(1));
                } catch (Exception e) {
                    // The failure path is reposted rather than run inline, so code 2 runs through
                    // activity.handler.
                    activity.handler.post(new ConnectionActionTask(activity, 2));
                }
                break;
            }
            case 2: {
                // The posted task may run after the activity is gone, so the flag reset and the
                // message are skipped for a destroyed activity.
                if (!activity.isDestroyed()) {
                    activity.permissionAsked = false;
                    activity.showMessage("授权窗口未打开，请打开 Shizuku，确认服务已运行后重试。");
                }
                break;
            }
            case 3: {
                // Connecting is ignored while either pairing or import work is running.
                if (!PairingService.running && !ImportService.running) {
                    boolean connected = false;
                    try {
                        connected = ShizukuBridge.isConnected();
                    } catch (Exception e) {
                        // Treated as not connected.
                    }
                    // An already connected bridge skips the port field entirely and goes straight
                    // to tryAutoConnect.
                    if (connected) {
                        activity.tryAutoConnect(true);
                    } else {
                        String portText = activity.connectionPortInput.getText().toString();
                        int port = 0;
                        if (portText != null && portText.trim().matches("[0-9]{1,5}")) {
                            int parsed = Integer.parseInt(portText.trim());
                            if (parsed > 0 && parsed <= 65535) {
                                port = parsed;
                            }
                        }
                        // The port is parsed the same way as in case 0, so empty, non-numeric, 0
                        // or above-65535 input shows the range message.
                        if (port == 0) {
                            activity.showMessage("请填写无线调试首页“IP 地址和端口”中冒号后的连接端口，范围为 1–65535。");
                        } else {
                            activity.startPairingService(new Intent(activity, PairingService.class)
                                    .setAction("connect").putExtra("connectionPort", port));
                        }
                    }
                }
                break;
            }
            case 4:
                activity.tryAutoConnect(true);
                break;
            case 5: {
                int sdk = Build.VERSION.SDK_INT;
                // Below SDK 30 wireless pairing is not offered at all, and only a hint is shown.
                if (sdk < 30) {
                    activity.showMessage("Android 10 及以下请在 Shizuku 中通过电脑 ADB 或 Root 启动，再回到这里连接。");
                } else if (!activity.canStartPairing()) {
                    activity.explainPairingRequirements();
                } else {
                    activity.pairDetailsLayout.setVisibility(View.VISIBLE);
                    // With a service already running, settings are opened only when it is waiting
                    // for a code; otherwise the tap does nothing further.
                    if (PairingService.running) {
                        if (PairingService.isAwaitingCode()) {
                            activity.openWirelessDebugSettings();
                        }
                    } else if (sdk >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                            != PackageManager.PERMISSION_GRANTED) {
                        // On SDK 33 and later without notification permission, discovery is not
                        // started here; the flag is set and the permission is requested with
                        // request code 5.
                        activity.notificationPair = true;
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 5);
                    } else {
                        activity.startDiscovery();
                    }
                }
                break;
            }
            case 6: {
                try {
                    activity.startService(new Intent(activity, PairingService.class).setAction("cancel"));
                } catch (Exception e) {
                    activity.showMessage("取消失败，请返回后重试。");
                }
                break;
            }
            case 7:
                activity.openWirelessDebugSettings();
                break;
            case 8:
                activity.openManager();
                break;
            case 9: {
                StatusInfo status = DirectoryAccess.currentStatus(activity);
                // Pairing port numbers in the service message are replaced with a fixed phrase, so
                // the copied report does not contain the port.
                String note = PairingService.message.replaceAll("配对端口[：:]\\s*[0-9]+", "配对窗口已发现");
                // Process.myUid() / 100000 gives the Android user number, for example uid 1010123
                // yields user 10.
                String report = new StringBuilder("示例DFM美化 1.0\nAndroid ")
                        .append(Build.VERSION.RELEASE).append(" / SDK ").append(Build.VERSION.SDK_INT)
                        .append("\n当前用户：").append(Process.myUid() / 100000)
                        .append("\n访问方式：").append(AccessMode.getLabel(AccessMode.getMode(activity)))
                        .append("\n连接阶段：").append(PairingService.stage).append(" / ")
                        .append(PairingService.running ? "处理中" : "已结束")
                        .append("\n状态：").append(status.title).append("\n说明：").append(note)
                        .toString();
                try {
                    // A missing clipboard service or a rejected clip lands in the catch, which
                    // shows a fallback message instead of the toast.
                    activity.getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText("示例DFM美化 连接诊断", report));
                    Toast.makeText(activity, "连接诊断已复制", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    activity.showMessage("复制失败，请记录此页显示的连接状态。");
                }
                break;
            }
            case 10: {
                View pairDetails = activity.pairDetailsLayout;
                // Any state other than VISIBLE, such as GONE or INVISIBLE, becomes VISIBLE;
                // VISIBLE becomes GONE.
                pairDetails.setVisibility(pairDetails.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            }
            default: {
                View connectionDetails = activity.connectionDetailsLayout;
                connectionDetails.setVisibility(
                        connectionDetails.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        }
    }
}
