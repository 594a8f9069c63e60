/*
 * Tests wireless-debugging pairing and connection from the Shizuku connection screen against Adbd
 * and ShizukuServer. It covers pairing by notification reply and by typed port and code,
 * reconnecting after Shizuku stops, refusing a key that never paired, cancelling, and the Wi-Fi
 * and notification prerequisites. @Before opens the screen with the manager installed and
 * permission allowed. @After cancels a running PairingService, stops Adbd and ShizukuServer, and
 * resets PairingService's static stage and message, which would otherwise carry into the next
 * test.
 */
package com.Evdenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.saf.DirectoryAccess;
import stubs.Adbd;
import stubs.Device;
import stubs.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    Device device;

    // The Shizuku manager is installed and will allow the app; the person opens the connection screen.
    @Before
    public void open() {
        // This static field outlives a test in the same JVM, so it is zeroed before each launch.
        DirectoryAccess.nextRefreshTime = 0;
        device = Device.launch();
        ShizukuServer.installManager();
        ShizukuServer.permission(true);
        device.tap("授权中心");
        device.tap("打开 Shizuku 连接设置");
    }

    @After
    public void close() throws Exception {
        if (PairingService.running) device.app.startService(new Intent(device.app, PairingService.class).setAction("cancel"));
        // Gives the cancel time to take effect before Adbd and ShizukuServer close their sockets.
        device.settle(300);
        Adbd.stop();
        ShizukuServer.stop();
        PairingService.stage = 0;
        PairingService.message = "";
    }

    void see(String text) {
        // Allows 150 settle(200) rounds, more than the other helpers, because pairing runs TLS
        // handshakes on background threads.
        for (int i = 0; i < 150 && !device.text().contains(text); i++) device.settle(200);
        assertTrue(device.text(), device.text().contains(text));
    }

    boolean paired() {
        return device.app.getSharedPreferences("wireless", 0).getBoolean("paired", false);
    }

    void pairByHand(String code) {
        // Reads the port from Adbd.current, so Adbd.start must run before this helper.
        device.type("配对端口", String.valueOf(Adbd.current.pairing.getLocalPort()));
        device.type("六位配对码", code);
        device.tap("配对并启动");
    }

    @Test
    public void firstPairingByNotificationReply() throws Exception {
        Adbd.start("123456");
        device.tap("首次配对");
        device.permission("POST_NOTIFICATIONS", true);
        see("等待输入配对码");
        // "000000" does not match "123456". The pairing window stays open, so canRetry holds and
        // the second reply can still pair.
        device.reply("000000");
        see("配对码不正确");
        assertTrue(PairingService.canRetry());
        device.reply("123456");
        see("已连接 · 可以导入");
        assertTrue(paired());
    }

    @Test
    public void manualPairing() throws Exception {
        Adbd.start("654321");
        device.tap("手动输入配对信息");
        // Port 0 and a five-digit code fail the input check before any network step, which brings
        // up the fill-in hint.
        device.type("配对端口", "0");
        device.type("六位配对码", "65432");
        device.tap("配对并启动");
        see("请填写系统当前配对窗口中的端口和六位配对码。");
        pairByHand("654321");
        see("已连接 · 可以导入");
        assertTrue(paired());
    }

    @Test
    public void connectWhenPairedByDiscoveryAndByTypedPort() throws Exception {
        Adbd.start("111111");
        device.tap("手动输入配对信息");
        pairByHand("111111");
        see("已连接 · 可以导入");
        // Stopping Shizuku keeps the saved pairing. The first reconnect finds the connect port by
        // discovery; the second uses a port typed on the fallback screen.
        ShizukuServer.stop();
        see("已保存配对 · 服务未启动");
        device.tap("连接 Shizuku");
        see("已连接 · 可以导入");
        ShizukuServer.stop();
        see("已保存配对 · 服务未启动");
        device.tap("找不到设备？备用连接");
        device.type("连接端口", String.valueOf(Adbd.current.connect.getLocalPort()));
        device.tap("使用当前端口连接");
        see("已连接 · 可以导入");
    }

    @Test
    public void connectWithUnpairedKeyStopsAtStage6() throws Exception {
        Adbd.start("222222");
        device.tap("找不到设备？备用连接");
        // Nothing has paired yet, so Adbd refuses the app's key during TLS. The service must end
        // at stage 6 and stop running.
        device.type("连接端口", String.valueOf(Adbd.current.connect.getLocalPort()));
        device.tap("使用当前端口连接");
        see("Shizuku 已停止。开启无线调试后点击连接");
        assertEquals(6, PairingService.stage);
        assertFalse(PairingService.running);
    }

    @Test
    public void cancelStopsDiscoveryAndTheService() {
        // Granting notifications up front skips the request, so first pairing goes straight to
        // discovery.
        shadowOf(device.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        device.tap("首次配对");
        see("正在查找配对窗口");
        device.tap("取消操作");
        see("Shizuku 已停止");
        assertFalse(PairingService.running);
        assertFalse(device.services.containsKey(PairingService.class.getName()));
        assertFalse(device.text().contains("取消操作"));
    }

    @Test
    public void pairingNeedsWifiThenAsksForNotifications() {
        // Without Wi-Fi, first pairing stops at the Wi-Fi message. The second tap then requests
        // notifications with request code 5, and denying it still lets discovery start.
        device.wifi(false);
        device.tap("首次配对");
        see("无线调试需要连接 Wi-Fi");
        device.wifi(true);
        device.tap("首次配对");
        assertEquals(5, shadowOf(device.top()).getLastRequestedPermission().requestCode);
        device.permission("POST_NOTIFICATIONS", false);
        see("正在查找配对窗口");
    }
}
