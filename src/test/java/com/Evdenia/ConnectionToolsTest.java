/*
 * Robolectric tests for the Shizuku connection screen reached through the access center:
 * downloading the manager from the DownloadServer stub, waking the manager and connecting on
 * return, copying diagnostics, and opening settings or the channel with fallbacks. Intents the app
 * sends out collect in device.outside in order, so each test reads them by index.
 * checkActivities(true) makes Robolectric fail activity starts that nothing resolves, which drives
 * the fallback paths.
 */
package com.Evdenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.saf.AccessMode;
import stubs.Adbd;
import stubs.Device;
import stubs.DownloadServer;
import stubs.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionToolsTest {
    private static Device connectionScreen() {
        Device device = Device.launch();
        device.tap("授权中心");
        device.tap("打开 Shizuku 连接设置");
        return device;
    }

    private static String clip(Device device) {
        // Reads the first item of the primary clip; it throws if nothing was ever copied.
        return device.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void downloadsAndInstallsManager() throws Exception {
        Device device = connectionScreen();
        // Starting then stopping the server leaves nothing listening, so the first download must
        // fail to connect.
        DownloadServer.start(device.app);
        DownloadServer.stop();
        device.tap("下载并安装 Shizuku");
        device.settle(1200);
        assertTrue(device.text(), device.text().contains("无法连接下载服务器"));

        DownloadServer.start(device.app);
        device.tap("下载并安装 Shizuku");
        ConnectionActivity screen = (ConnectionActivity) device.top();
        boolean midway = false;
        // Polls up to 40 times at 250 ms and records whether a determinate progress value strictly
        // between 0 and 100 was ever shown, so a bar that jumps straight to done fails the test.
        for (int i = 0; i < 40 && !device.text().contains("下载完成"); i++) {
            device.settle(250);
            int shown = screen.progressBar.isShown() && !screen.progressBar.isIndeterminate() ? screen.progressBar.getProgress() : 0;
            midway |= shown > 0 && shown < 100;
        }
        assertTrue(midway);
        byte[] served = Files.readAllBytes(DownloadServer.file.toPath());
        // The file saved under filesDir must match the served bytes exactly.
        assertArrayEquals(served, Files.readAllBytes(new File(screen.getFilesDir(), "shizuku.apk").toPath()));
        // Without install permission the app first opens the unknown-sources settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, device.outside.get(0).getAction());

        // Once installs are allowed and the app resumes, the second outgoing intent is the install
        // view.
        device.allowInstalls();
        device.comeBack();
        Intent install = device.outside.get(1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed out through a content URI; reading it back through the resolver must
        // give the served bytes.
        assertEquals("content://com.Evdenia.download/shizuku.apk", install.getDataString());
        try (InputStream in = device.app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(served, in.readAllBytes());
        }
        DownloadServer.stop();
    }

    @Test
    public void wakesManagerAndConnectsOnReturn() {
        ShizukuServer.installManager();
        Device device = connectionScreen();
        device.tap("唤醒 Shizuku 管理器并连接");
        assertEquals("moe.shizuku.privileged.api", device.outside.get(0).getComponent().getPackageName());
        assertTrue(device.text(), device.text().contains("等待从 Shizuku 返回…"));
        // While the person is in the manager, a file task starts (a delete-injection claims the flag).
        AccessMode.running.set(true);
        device.comeBack();
        AccessMode.running.set(false);
        // With the flag set at return, no connect starts; the screen asks to connect later
        // instead.
        assertTrue(device.text(), device.text().contains("游戏文件任务正在进行；完成后点击连接"));

        device.tap("唤醒 Shizuku 管理器并连接");
        device.comeBack();
        // With the flag clear the connect starts on return; the test then cancels it so no work
        // outlives the test.
        device.settle(1200);
        assertTrue(device.text(), device.text().contains("正在处理连接"));
        device.tap("取消操作");
    }

    @Test
    public void copiesDiagnosticsWithPairingPortMasked() throws Exception {
        ShizukuServer.installManager();
        Adbd.start("123456");
        Device device = connectionScreen();
        device.tap("首次配对");
        // Notification permission is granted when the pairing flow asks for it.
        device.permission("POST_NOTIFICATIONS", true);
        for (int i = 0; i < 40 && !device.text().contains("配对端口："); i++) device.settle(250);
        device.tap("复制连接诊断");
        String report = clip(device);
        // The report must carry the device, user, mode and stage lines but no pairing-port line,
        // even though the screen shows one; (?s) lets the dot match newlines.
        assertTrue(report, report.contains("Android 15 / SDK 35\n当前用户：0\n访问方式：") && report.contains("连接阶段：2 / 处理中\n状态：")
                && report.contains("说明：配对窗口已发现。") && !report.matches("(?s).*配对端口.*"));
        assertEquals("连接诊断已复制", ShadowToast.getTextOfLatestToast());
        device.tap("取消操作");
        Adbd.stop();
    }

    @Test
    public void opensWirelessDebuggingSettings() {
        Device device = connectionScreen();
        device.tap("无线调试设置");
        assertEquals("android.settings.WIRELESS_DEBUGGING_SETTINGS", device.outside.get(0).getAction());
        // A system whose settings lack the wireless debugging page, then one without any settings app.
        shadowOf(device.app).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        device.tap("无线调试设置");
        // With only development settings resolvable, the button falls back to that action.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, device.outside.get(1).getAction());
        // With no settings package left nothing resolves, and the screen shows a message instead
        // of opening anything.
        shadowOf(device.app.getPackageManager()).removePackage("com.android.settings");
        device.tap("无线调试设置");
        assertTrue(device.text(), device.text().contains("无法直接打开设置"));
    }

    @Test
    public void officialChannelOpensLinkOrCopiesHandle() {
        Device device = Device.launch();
        device.tap("官方频道");
        assertEquals("https://channel.example/official", device.outside.get(0).getDataString());
        // Once the link can no longer be opened, the channel handle is copied to the clipboard and
        // a toast confirms it.
        shadowOf(device.app).checkActivities(true);
        device.tap("官方频道");
        assertEquals("@official_channel", clip(device));
        assertEquals("频道已复制", ShadowToast.getTextOfLatestToast());
    }
}
