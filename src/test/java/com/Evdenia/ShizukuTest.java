/*
 * Tests the Shizuku path end to end with ShizukuServer. It covers the status line through each
 * state, a refused permission reaching both the connection screen and import, reuse and rebinding
 * of ShizukuBridge's binder, shell commands and file copies run as uid 2000, and BackgroundTask's
 * stall watchdog on a StagingSession. DirectoryAccess.nextRefreshTime is zeroed before each test
 * and ShizukuServer is stopped after it, because both are static and outlive a test.
 */
package com.Evdenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.saf.DirectoryAccess;
import app.saf.GameDirUtil;
import app.saf.BackgroundTask;
import app.saf.ShizukuBridge;
import core.StagingSession;
import core.GameResource;
import stubs.Device;
import stubs.Games;
import stubs.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class ShizukuTest {
    @Before
    public void freshProbe() { DirectoryAccess.nextRefreshTime = 0; }

    @After
    public void stopShizuku() { ShizukuServer.stop(); }

    private static void see(Device device, String text) {
        for (int i = 0; i < 40 && !device.text().contains(text); i++) device.settle(200);
        assertTrue(device.text(), device.text().contains(text));
    }

    // Shizuku runs as uid; the person allows the app on the connection screen and it connects.
    private static Device connect(int uid) {
        ShizukuServer.start(uid);
        ShizukuServer.permission(true);
        Device device = Device.launch();
        device.tap("授权中心");
        device.tap("打开 Shizuku 连接设置");
        see(device, "授权并连接");
        device.tap("授权并连接");
        see(device, "已连接 · 可以导入");
        return device;
    }

    @Test
    public void statusLineFollowsShizuku() {
        Device device = Device.launch();
        see(device, "Shizuku · 未安装");
        // Each server step moves the home status on: installing the manager gives "未启动", and a
        // started server that has not allowed the app gives "待授权".
        ShizukuServer.installManager();
        see(device, "Shizuku · 未启动");
        ShizukuServer.start(0);
        see(device, "Shizuku · 待授权");
        device.tap("授权中心");
        see(device, "当前方式：Shizuku · 待授权");
    }

    @Test
    public void permissionAnswerReachesBothScreens() {
        ShizukuServer.start(2000);
        // Permission is refused in advance, so the connect attempt ends with "授权已取消".
        ShizukuServer.permission(false);
        Device device = Device.launch();
        device.tap("授权中心");
        device.tap("打开 Shizuku 连接设置");
        see(device, "授权并连接");
        device.tap("授权并连接");
        see(device, "授权已取消");
        // Two backs return to the home list.
        device.back();
        device.back();
        device.tap(GameResource.regionNames[0]);
        device.tap("导入并启动");
        see(device, "未授权，请进入授权中心重试");
        // Once permission is allowed, the next import tap reports the grant and asks for the
        // action again instead of importing.
        ShizukuServer.permission(true);
        device.tap("导入并启动");
        see(device, "已授权，请再次点击所需操作");
    }

    @Test
    public void connectReusesBridgeAndBindsAgainAfterShizukuDies() throws Exception {
        Device device = connect(0);
        Object bridge = ShizukuBridge.binder;
        // connect runs again on another thread and join waits for it. While still connected it
        // must keep the same binder object.
        Thread again = new Thread(() -> ShizukuBridge.connect(device.app));
        again.start();
        again.join();
        assertSame(bridge, ShizukuBridge.binder);
        device.back();
        see(device, "当前方式：Shizuku · 已连接");
        ShizukuServer.stop();
        see(device, "当前方式：Shizuku · 未启动");
        // After a restart the status reads "待连接" until connect binds again, and the binder must
        // then be a new object.
        ShizukuServer.start(0);
        see(device, "当前方式：Shizuku · 待连接");
        device.tap("打开 Shizuku 连接设置");
        device.tap("连接 Shizuku");
        see(device, "已连接 · 可以导入");
        assertTrue(bridge != ShizukuBridge.binder && ShizukuBridge.isConnected());
    }

    @Test
    public void bridgeRunsStagesAndWritesAsShell() throws Exception {
        // The host path is deleted first so leftovers from an earlier run cannot make the byte
        // comparison pass.
        File staging = new File("/data/local/tmp/vstool_auto_v1");
        Games.delete(staging);
        Games.wipe();
        Device device = connect(2000);
        // A zero exit gives "OK" before the output; exit 3 gives "ERROR" before "no".
        assertEquals("OK\nhi\n", ShizukuBridge.runCommand("echo hi", 10));
        assertEquals("ERROR\nno\n", ShizukuBridge.runCommand("echo no; exit 3", 10));
        GameResource game = Games.install(GameResource.knownPackages[0], 0, true);
        String name = GameDirUtil.getPackageFileNameFor(game);
        // The bytes come from the region's bundled asset, and the same bytes are checked in
        // staging and in the mod folder.
        byte[] data = GameDirUtil.readStreamLimited(device.app.getAssets().open("mods/" + name));
        ShizukuBridge.importFile("mods/" + name, data);
        assertArrayEquals(data, Files.readAllBytes(new File(staging, name).toPath()));
        // A probe with empty name and hash answers "COPY_READY…". A write with the file's name and
        // SHA-256 answers exactly "COPY_WRITTEN".
        assertTrue(ShizukuBridge.copyModFile("probe", game, "", "").startsWith("COPY_READY"));
        assertEquals("COPY_WRITTEN", ShizukuBridge.copyModFile("write", game, name, GameDirUtil.sha256Hex(data)));
        assertArrayEquals(data, Files.readAllBytes(new File(game.getModPath(), name).toPath()));
    }

    // The watchdog leaves a transfer that still moves and drops one that stalled for 120 s.
    @Test
    public void watchdogDropsOnlyAStalledTransfer() throws Exception {
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "stage");
        StagingSession session = new StagingSession(dir);
        // Begins a transfer of 10 bytes for cn_mod.pak with the hash from entry 0.
        String id = session.begin("mods/cn_mod.pak", 10, GameDirUtil.getPackageHash(0));
        // Activity is fresh, so the first run keeps the session and its one staging file.
        new BackgroundTask(session, id, 5).run();
        assertEquals(id, session.current.id);
        assertEquals(1, dir.list().length);
        // Moving the last activity back by 121 s puts it past 120 s, so the next run clears the
        // session and leaves the directory empty.
        session.current.lastActivityNanos -= java.util.concurrent.TimeUnit.SECONDS.toNanos(121);
        new BackgroundTask(session, id, 5).run();
        assertEquals(null, session.current);
        assertEquals(0, dir.list().length);
    }
}
