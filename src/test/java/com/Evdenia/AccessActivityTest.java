/*
 * Robolectric UI tests for the access screen, driven through the Device stub by tapping visible
 * text and polling the rendered text. Each test starts from Games.wipe, opens the screen from the
 * main activity and checks the status lines for SAF, root through su, storage permission and the
 * link to the Shizuku screen. AccessMode.running is set directly to make a file task look busy;
 * restore clears it and resets su to allow after every test.
 */
package com.Evdenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.saf.AccessMode;
import core.GameResource;
import stubs.Device;
import stubs.Games;

@RunWith(RobolectricTestRunner.class)
public class AccessActivityTest {
    private Device d;

    @Before
    public void wipe() throws Exception {
        Games.wipe();
    }

    private void open() {
        d = Device.launch();
        d.tap("授权中心");
        d.settle(500);
    }

    private String until(String text) {
        return until(text, true);
    }

    private String until(String text, boolean shown) {
        // Polls up to 100 times with 200 ms of settle each, about 20 s of simulated time, until
        // the text's presence matches shown; the assert then puts the full screen text in its
        // failure message.
        for (int i = 0; i < 100 && d.text().contains(text) != shown; i++) d.settle(200);
        String t = d.text();
        assertEquals(t, shown, t.contains(text));
        return t;
    }

    @After
    public void restore() throws Exception {
        AccessMode.running.set(false);
        // d is still null when a test fails before open, hence the check.
        if (d != null) d.su("allow");
    }

    @Test
    public void choosingAModeStoresItAndIsBlockedWhileBusy() throws Exception {
        open();
        d.tap("使用 SAF 目录授权");
        // The chosen mode's own button is shown disabled.
        until("当前使用 SAF 目录授权 (disabled)");
        until("当前方式：SAF · ");
        // While the flag is set, the screen must block switching and disable the other mode's
        // button; clearing it must remove the notice.
        AccessMode.running.set(true);
        until("正在删除注入，完成后才能切换方式。");
        until("使用 Data 直读 (disabled)");
        AccessMode.running.set(false);
        until("正在删除注入", false);
        d.tap("返回");
        assertTrue(d.top() instanceof MainActivity);
        until("SAF · ");
    }

    @Test
    public void rootCheckRecordsResultAndAsksAgainAfterReboot() throws Exception {
        open();
        d.su("allow");
        d.tap("检测并使用 Root");
        until("上次检测通过 · 导入时复核");
        until("当前方式：Root · 上次已授权");
        // A reboot makes the recorded root result stale, so the screen asks for a new check.
        d.reboot();
        until("设备已重启 · 请重新检测");
        d.su("deny");
        d.tap("重新检测 Root");
        until("上次检测未通过");
        until("Permission denied");
        // The su states allow, deny and absent each lead to their own status message.
        d.su("absent");
        d.tap("重新检测 Root");
        until("找不到 su");
    }

    @Test
    public void storagePermissionIsAskedThenScansRun() throws Exception {
        Games.install(GameResource.knownPackages[0], 0, true);
        open();
        d.tap("开启基础存储权限");
        d.permission("READ_EXTERNAL_STORAGE", true);
        String t = until("1 个游戏目录可访问 · 导入时复核");
        // split with limit -1 keeps trailing empty parts, so pieces minus one counts every
        // occurrence: the disabled label must appear exactly twice.
        assertEquals(t, 2, t.split("基础存储权限已开启 \\(disabled\\)", -1).length - 1);
    }

    @Test
    public void scansFillStatusLinesAndPanels() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Games.install(GameResource.knownPackages[0], 0, true);
        // Installed with false, the package is known but has no folder, so its panel must show the
        // missing data root.
        GameResource missing = Games.install(GameResource.knownPackages[1], 0, false);
        open();
        until("尚无可用的游戏目录");
        until("1 个游戏目录可访问");
        d.tap("查看各游戏状态");
        String t = until("收起各游戏状态");
        assertTrue(t, t.contains("实际目录可访问") && t.contains("未找到游戏目录") && t.contains(missing.getDataRoot())
                && t.contains("当前用户未安装游戏"));
        // Creating the folder and refreshing must raise the count from 1 to 2.
        Games.install(GameResource.knownPackages[1], 0, true);
        d.tap("刷新可用状态");
        until("2 个游戏目录可访问");
    }

    @Test
    public void opensConnectionScreenAndGoesBack() throws Exception {
        open();
        d.tap("打开 Shizuku 连接设置");
        assertTrue(d.top() instanceof ConnectionActivity);
        d.back();
        assertTrue(d.top() instanceof AccessActivity);
        d.tap("返回");
        assertTrue(d.top() instanceof MainActivity);
    }
}
