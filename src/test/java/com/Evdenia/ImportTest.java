/*
 * End-to-end Robolectric tests of importing and deleting mod files in Shizuku and root mode,
 * checked against the real files in the mod folder. Each test starts from a fresh install of
 * package 0 whose folder holds a foreign other.pak that every operation must leave alone. The
 * helpers drive the UI by visible text: see polls, root and shizuku set up a mode and reach the
 * first region, and importFiles and delete run a full cycle and assert its result.
 * commandLineMains runs both mains as real processes through app_process.
 */
package com.Evdenia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.saf.GameDirUtil;
import core.GameResource;
import stubs.Device;
import stubs.Games;
import stubs.ShizukuServer;

/** Import and delete injection in Shizuku and Root mode, and the two command-line mains. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    GameResource game;
    /**
     * dir is the mod folder; other is a file not ours, whose two bytes must never change.
     */
    File dir, other;

    @Before
    public void game() throws Exception {
        // A fresh app process: its status refresh is due at once.
        app.saf.DirectoryAccess.nextRefreshTime = 0;
        install(0);
    }

    @After
    public void stop() { ShizukuServer.stop(); }

    void install(int index) throws Exception {
        // Wipes all games first, so install can be called again mid-test to reset the folder.
        Games.wipe();
        game = Games.install(GameResource.knownPackages[index], 0, true);
        dir = new File(game.getModPath());
        other = new File(dir, "other.pak");
        Files.write(other.toPath(), new byte[]{1, 2});
    }

    static void see(Device device, String text) {
        // Polls up to 150 times at 100 ms; on failure the message is the whole screen text.
        for (int i = 0; i < 150 && !device.text().contains(text); i++) device.settle(100);
        assertTrue(device.text(), device.text().contains(text));
    }

    static void tap(Device device, String text) {
        see(device, text);
        device.tap(text);
    }

    static Device root() throws Exception {
        Device device = Device.launch();
        device.su("allow");
        device.tap("国服");
        device.tap("管理授权方式");
        device.tap("检测并使用 Root");
        see(device, "重新检测 Root");
        // Leaves the authorization screen for the region screen that holds the import buttons.
        device.back();
        return device;
    }

    static Device shizuku(int uid) {
        ShizukuServer.start(uid);
        ShizukuServer.permission(true);
        Device device = Device.launch();
        device.tap("授权中心");
        device.tap("打开 Shizuku 连接设置");
        // Permission is asked once; after a restart of the server the app only connects again.
        for (int i = 0; i < 50 && !device.text().matches("(?s).*(授权并连接|服务已运行).*"); i++) device.settle(100);
        device.tap(device.text().contains("授权并连接") ? "授权并连接" : "连接 Shizuku");
        see(device, "已连接 · 可以导入");
        device.back();
        // Two backs leave the connection and access screens for the main one, where the region is
        // picked.
        device.back();
        device.tap("国服");
        return device;
    }

    static String hash(File file) throws Exception {
        // A missing file hashes as the marker ABSENT, so presence and content are compared in one
        // assertEquals.
        return file.exists() ? GameDirUtil.sha256Hex(Files.readAllBytes(file.toPath())) : "ABSENT";
    }

    File file(int slot) { return new File(dir, GameDirUtil.getPackageFileName(slot)); }

    // The region's files hold our content (or are absent); the other file is untouched.
    void assertFiles(boolean ours) throws Exception {
        // Slots 0, 3 and 6 are checked; with ours false all three must be absent.
        for (int i = 0; i < 9; i += 3) assertEquals(ours ? GameDirUtil.getPackageHash(i) : "ABSENT", hash(file(i)));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(other.toPath()));
    }

    static int owner(File file) throws Exception {
        // Reads the owner uid through the unix attribute view, which needs a POSIX file system.
        return (Integer) Files.getAttribute(file.toPath(), "unix:uid");
    }

    static boolean launched(Device device, String pkg) {
        return device.outside.stream().anyMatch(i -> pkg.equals(i.getPackage()) || i.getComponent() != null && pkg.equals(i.getComponent().getPackageName()));
    }

    void importFiles(Device device, String instance) throws Exception {
        device.tap("导入并启动");
        if (instance != null) tap(device, instance);
        // A percentage must show first, so the progress path is seen before completion.
        see(device, "%");
        see(device, "导入完成，已启动游戏");
        // The service flag must be back to false once the import reports done.
        assertFalse(ImportService.running);
        assertTrue(launched(device, game.packageName));
        assertFiles(true);
    }

    void delete(Device device, String instance) {
        device.tap("删除注入");
        if (instance != null) tap(device, instance);
        see(device, "将删除");
        device.tap("删除");
        see(device, "删除注入完成，已保留其他文件和文件夹");
        assertTrue(dir.isDirectory());
    }

    @Test
    public void shizukuImportAsRootAndShell() throws Exception {
        // The files must be owned by the uid the Shizuku server runs as, 0 or 2000; install(0)
        // resets the folder between rounds.
        for (int uid : new int[]{0, 2000}) {
            importFiles(shizuku(uid), null);
            assertEquals(uid, owner(file(0)));
            install(0);
        }
    }

    @Test
    public void shizukuDeleteRemovesOnlyOurFiles() throws Exception {
        Device device = shizuku(2000);
        importFiles(device, null);
        // The game changed one of them since: it is no longer ours and stays.
        Files.write(file(3).toPath(), new byte[]{3});
        delete(device, null);
        assertFalse(file(0).exists() || file(6).exists());
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(file(3).toPath()));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(other.toPath()));
    }

    @Test
    public void rootImportAndDelete() throws Exception {
        Device device = root();
        importFiles(device, null);
        delete(device, null);
        assertFiles(false);
        // With su denied, import must fail with the su error and leave the folder as delete left
        // it.
        device.su("deny");
        device.tap("导入并启动");
        see(device, "Permission denied");
        assertFiles(false);
    }

    @Test
    public void privateGameNeedsRootAndKeepsOwner() throws Exception {
        install(3);
        // The region's own game is there too: the person picks the private one.
        Games.install(GameResource.knownPackages[0], 0, true);
        Device device = root();
        importFiles(device, "斗地主 · 主应用");
        // Files must be owned by uid 10200 rather than root, and the folder keeps that owner after
        // delete.
        for (int i = 0; i < 9; i += 3) assertEquals(10200, owner(file(i)));
        delete(device, "斗地主 · 主应用");
        assertFiles(false);
        assertEquals(10200, owner(dir));
        // Without root the app refuses it.
        device.tap("管理授权方式");
        device.tap("使用 SAF 目录授权");
        device.back();
        // After switching to SAF the private game can still be picked, but the import stops at the
        // root requirement.
        device.tap("导入并启动");
        tap(device, "斗地主 · 主应用");
        see(device, "需要 Root 权限");
    }

    @Test
    public void cancelStopsAtNextCheck() throws Exception {
        // The game's own large file makes the first copy take a while.
        byte[] original = new byte[32 << 20];
        // Seeded, so the content is the same on every run; 32 << 20 is 32 MiB.
        new java.util.Random(1).nextBytes(original);
        Files.write(file(0).toPath(), original);
        Device device = root();
        device.tap("导入并启动");
        // Waits for 90% before backing out, so the cancel lands while files are still being
        // handled.
        see(device, "正在导入 90%");
        device.back();
        see(device, "取消本次导入？");
        device.tap("取消导入");
        see(device, "导入已取消");
        assertFalse(ImportService.running);
        assertFalse(launched(device, game.packageName));
        // The first file is whole (old or new), the rest never started, no temporary file is left.
        assertTrue(Arrays.asList(GameDirUtil.sha256Hex(original), GameDirUtil.getPackageHash(0)).contains(hash(file(0))));
        String[] names = dir.list();
        Arrays.sort(names);
        // The sorted listing must hold only slot 0's file and other.pak: no temp files and no
        // later slots.
        assertEquals("[cn_mod.pak, other.pak]", Arrays.toString(names));
    }

    @Test
    public void missingFolderOffersToStartTheGame() throws Exception {
        // Removing the data root makes the folder check fail, so the screen must offer retry, SAF
        // and starting the game.
        Games.delete(new File(game.getDataRoot()));
        Device device = root();
        device.tap("导入并启动");
        see(device, "未找到游戏目录");
        assertTrue(device.text(), device.text().contains("重新检查") && device.text().contains("改用 SAF 授权"));
        device.tap("启动游戏");
        see(device, "请完成游戏资源下载");
        assertTrue(launched(device, game.packageName));
    }

    static String run(String main, String... args) throws Exception {
        // Runs the main under app_process with /system/bin as its parent dir and stderr merged
        // into stdout; the result is the exit code, a space, then the trimmed output.
        List<String> line = new ArrayList<>(Arrays.asList("/system/bin/app_process", "/system/bin", "com.Evdenia." + main));
        line.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), "UTF-8").trim();
        return process.waitFor() + " " + out;
    }

    @Test
    public void commandLineMains() throws Exception {
        File staging = new File("/data/local/tmp/vstool_auto_root_v1");
        Games.delete(staging);
        // The staging folder is created with owner-only permissions.
        Files.createDirectories(staging.toPath(), java.nio.file.attribute.PosixFilePermissions.asFileAttribute(java.nio.file.attribute.PosixFilePermissions.fromString("rwx------")));
        // Copies the names in listResources(0)[1] from src/main/assets/mods into staging.
        for (String name : GameDirUtil.listResources(0)[1]) Files.copy(new File("src/main/assets/mods", name).toPath(), new File(staging, name).toPath());
        String pkg = game.packageName;
        // Each expectation is the exit code, then the printed lines; probe reports an atomic copy
        // is possible.
        assertEquals("0 OK\nCOPY_READY_ATOMIC", run("FileCopyCommand", "probe", pkg, "0", "", "", ""));
        assertEquals("0 OK\nCOPY_WRITTEN", run("FileCopyCommand", "write", pkg, "0", "cn_mod.pak", GameDirUtil.getPackageHash(0), ""));
        assertEquals("0 BUNDLE_OK", run("BundleCommand", "write", pkg, "0", "0", staging.getPath(), "-"));
        assertFiles(true);
        // Too few arguments give exit code 2 and the parameter error.
        assertEquals("2 目录复制失败：目录任务参数无效", run("BundleCommand", "write", pkg));
        // User id 01 is rejected with the same message GameResource's constructor throws for an
        // invalid instance.
        assertEquals("2 ERROR\n游戏实例无效", run("FileCopyCommand", "probe", pkg, "01", "", "", ""));
    }
}
