/*
 * Runs SAF, Data direct and driver modes against one installed region whose mod folder is seeded
 * with "other.pak" and a one-byte "cn_mod.pak". Import must therefore overwrite the region's own
 * file, and delete must spare the foreign one. Every test first calls start(), which wipes games,
 * installs, seeds and opens the access center. tap waits for its text before tapping, so each step
 * follows the UI as it appears.
 */
package com.Evdenia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.saf.GameDirUtil;
import core.GameResource;
import stubs.Device;
import stubs.Games;

/** SAF, Data direct and driver modes: the folder grant, and import and delete from the app's own process. */
@RunWith(RobolectricTestRunner.class)
public class SafTest {
    GameResource game;
    Device device;

    void start() throws Exception {
        Games.wipe();
        game = Games.install(GameResource.knownPackages[0], 0, true);
        // The seeded cn_mod.pak holds only one byte, so the later hash check proves import
        // replaced it.
        Files.write(new File(game.getModPath(), "other.pak").toPath(), new byte[]{1, 2});
        Files.write(new File(game.getModPath(), "cn_mod.pak").toPath(), new byte[]{3});
        device = Device.launch();
        tap("授权中心");
    }

    void waitFor(String text) {
        // Waits at most 40 settle(250) rounds, then fails with the full screen text.
        for (int i = 0; i < 40 && !device.text().contains(text); i++) device.settle(250);
        assertTrue(device.text(), device.text().contains(text));
    }

    void tap(String text) {
        waitFor(text);
        device.tap(text);
    }

    String[] files() {
        String[] names = new File(game.getModPath()).list();
        // File.list gives no fixed order, so the names are sorted before they are compared with
        // the expected arrays.
        java.util.Arrays.sort(names);
        return names;
    }

    /** From the detail page: import lands the region's files with the table's hashes, delete removes only them. */
    void importAndDelete(boolean picker) throws Exception {
        tap("导入并启动");
        if (picker) {
            tap("选择目录");
            device.pick(game.getDataRoot());
        }
        tap("继续导入");
        waitFor("导入完成，已启动游戏");
        assertArrayEquals(new String[]{"cn_mod.pak", "cn_sound.pak", "cn_ui.pak", "other.pak"}, files());
        // i takes 0, 3 and 6: one GameDirUtil table entry for each of the three imported region
        // files, each checked against its listed SHA-256.
        for (int i = 0; i < 9; i += 3) {
            File file = new File(game.getModPath(), GameDirUtil.getPackageFileName(i));
            assertEquals(GameDirUtil.getPackageHash(i), GameDirUtil.sha256Hex(Files.readAllBytes(file.toPath())));
        }
        // The last outside intent is the game launch, which must be addressed to the installed
        // package.
        assertEquals(game.packageName, device.outside.get(device.outside.size() - 1).getPackage());
        tap("删除注入");
        tap("删除");
        waitFor("删除注入完成");
        assertArrayEquals(new String[]{"other.pak"}, files());
    }

    @Test
    public void safGrantInSetupMode() throws Exception {
        start();
        tap("选择游戏并授权目录");
        tap("国服");
        tap("授权 / 检查目录");
        tap("选择目录");
        // The parent of the data root is rejected. Its dialog must be dismissed with "知道了" before
        // trying again.
        device.pick(new File(game.getDataRoot()).getParent());
        waitFor("所选目录不是游戏 files 目录");
        tap("知道了");
        tap("授权 / 检查目录");
        tap("选择目录");
        device.pick(game.getDataRoot());
        waitFor("目录授权有效");
        // A valid grant is stored under the instance key in the "saf_directories" preferences.
        assertNotNull(device.app.getSharedPreferences("saf_directories", 0).getString(game.getInstanceKey(), null));
    }

    @Test
    public void safImportAndDelete() throws Exception {
        start();
        tap("使用 SAF 目录授权");
        // Back leaves the access center with SAF chosen and returns to the region list.
        device.back();
        tap("国服");
        importAndDelete(true);
    }

    @Test
    public void dataDirectAsksForStorageThenImportsAndDeletes() throws Exception {
        start();
        tap("使用 Data 直读");
        // Storage is denied first, so the status page reports the missing permission. Granting it
        // from there must make the game folder readable.
        device.permission("READ_EXTERNAL_STORAGE", false);
        tap("查看各游戏状态");
        waitFor("基础存储权限未开启 · 开启后核对游戏目录");
        tap("开启基础存储权限");
        device.permission("READ_EXTERNAL_STORAGE", true);
        waitFor("实际目录可访问");
        device.back();
        tap("国服");
        importAndDelete(false);
    }

    @Test
    public void driverProbesAliasAndRechecks() throws Exception {
        start();
        tap("使用 驱动授权");
        device.permission("READ_EXTERNAL_STORAGE", true);
        waitFor("驱动授权 · 1 个游戏目录可访问");
        android.content.SharedPreferences aliases = device.app.getSharedPreferences("local_directory_aliases", 0);
        // Driver mode records the game's data root as the instance's alias.
        assertEquals(game.getDataRoot(), aliases.getString(game.getInstanceKey(), null));
        // A stale alias that still lists is used until the re-check drops it.
        aliases.edit().putString(game.getInstanceKey(), game.getModPath()).commit();
        tap("重新检测兼容访问");
        waitFor("重新检测兼容访问");
        // After the re-check the alias is back to the data root.
        assertEquals(game.getDataRoot(), aliases.getString(game.getInstanceKey(), null));
        device.back();
        tap("国服");
        importAndDelete(false);
    }
}
