/*
 * Drives the launched app through a Robolectric Device and checks the home screen: region cards
 * and their detail pages, import across two app instances, setup mode from the access center,
 * state kept across recreation, a single notification permission request, and the import progress
 * bar. Each test launches its own Device. launchIn writes an access mode and grants storage
 * reading before launch, so the first screen already sees both. waitFor and the settle loops poll
 * the screen text because imports finish on background work.
 */
package com.Evdenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.saf.AccessMode;
import app.saf.ViewUtils;
import core.GameResource;
import stubs.Device;
import stubs.Games;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String[] NAMES = GameResource.regionNames;

    static String waitFor(Device d, String text) {
        // Polls for at most 100 settle(100) rounds, then asserts. The failure message is the whole
        // screen text, so a missing label shows what was on screen instead.
        for (int i = 0; i < 100 && !d.text().contains(text); i++) d.settle(100);
        assertTrue(d.text(), d.text().contains(text));
        return d.text();
    }

    static Device launchIn(int mode) {
        AccessMode.setMode(RuntimeEnvironment.getApplication(), mode);
        // The grant comes before Device.launch so the first activity finds storage reading already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Device.launch();
    }

    @Test
    public void regionCardsOpenTheirDetailPagesAndBackReturns() {
        // Mode 3 is the mode whose detail page reads "授权方式\nData 直读", as the assertion below
        // requires.
        Device d = launchIn(3);
        for (int i = 0; i < 3; i++) {
            d.tap(NAMES[i]);
            String t = d.text();
            // Each of the first three regions must show its name under "当前区服", the "可导入" section
            // with a count of "3 个", and the access mode line.
            assertTrue(t, t.contains("当前区服\n" + NAMES[i]) && t.contains("可导入\n") && t.contains("3 个") && t.contains("授权方式\nData 直读"));
            // getIdentifier returns 0 for a missing drawable. The tag would then start with "0:"
            // and match no view.
            int icon = d.app.getResources().getIdentifier(GameResource.regionIcons[i], "drawable", d.app.getPackageName());
            // The icon view is found by a tag of the drawable id, then ':', then ViewUtils.dp(app,
            // 76). If no view has that tag, findViewWithTag gives null and getDrawable throws.
            assertNotNull(((ImageView) d.screen().findViewWithTag(icon + ":" + ViewUtils.dp(d.app, 76))).getDrawable());
            // The first card leaves through the on-screen "返回" button and the others through
            // system back, so both ways back to the list are covered.
            if (i == 0) d.tap("返回"); else d.back();
            assertTrue(d.text().contains("选择游戏区服"));
        }
        // Back on the home list finishes the last activity; the empty stack proves nothing else
        // was left open.
        d.back();
        assertTrue(d.stack.isEmpty());
    }

    @Test
    public void importOffersTheInstancesAndRunsOnTheChosenOne() throws Exception {
        // Index 1 of knownPackages goes with NAMES[1], the region tapped below.
        String pkg = GameResource.knownPackages[1];
        Device d = launchIn(3);
        d.tap(NAMES[1]);
        d.tap("导入并启动");
        // With nothing installed, import stops at the not-installed message.
        waitFor(d, "当前用户未安装该游戏");
        // With only user 0 installed, import goes straight to the "继续导入" confirmation and offers
        // no instance choice.
        Games.install(pkg, 0, true);
        d.tap("导入并启动");
        waitFor(d, "继续导入");
        // Dismisses that confirmation before a second instance is added.
        d.back();
        Games.install(pkg, 11, true);
        d.tap("导入并启动");
        // With users 0 and 11 installed, the picker lists both "主应用" and "分身 · 11".
        assertTrue(waitFor(d, "选择游戏实例").contains("主应用\n分身 · 11"));
        d.tap("分身 · 11");
        d.tap("继续导入");
        // Waits at most 50 rounds for the first started intent; get(0) below throws if none came.
        for (int i = 0; i < 50 && d.started.isEmpty(); i++) d.settle(100);
        Intent start = d.started.get(0);
        // The launch must target the chosen instance, e.g. pkg + ":11". A missing user extra shows
        // as ":-1".
        assertEquals(pkg + ":11", start.getStringExtra("package") + ":" + start.getIntExtra("user", -1));
        // Lets ImportService clear its static running flag so the flag does not carry into the
        // next test.
        for (int i = 0; i < 100 && ImportService.running; i++) d.settle(100);
    }

    @Test
    public void setupModeFromAccessCenter() {
        Device d = Device.launch();
        d.tap("授权中心");
        d.tap("选择游戏并授权目录");
        assertTrue(d.text(), d.text().contains("选择授权区服") && d.text().contains("完成授权，返回首页"));
        d.tap(NAMES[0]);
        String t = d.text();
        // In setup mode the detail page offers the directory check and the finish button but hides
        // "删除注入".
        assertTrue(t, t.contains("授权 / 检查目录") && !t.contains("删除注入") && t.contains("完成授权，返回首页"));
        d.tap("完成授权，返回首页");
        assertTrue(d.text(), d.text().contains("选择游戏区服") && !d.text().contains("完成授权"));
    }

    @Test
    public void recreationKeepsRegionPageSetupModeAndPendingPick() throws Exception {
        // The game is installed first so the folder picker has a real data root to hand back.
        GameResource game = Games.install(GameResource.knownPackages[1], 0, true);
        Device d = Device.launch();
        d.tap("授权中心");
        d.tap("选择游戏并授权目录");
        d.tap(NAMES[1]);
        d.tap("授权 / 检查目录");
        waitFor(d, "授权游戏文件目录");
        d.tap("选择目录");
        // Recreation happens while the picker is open. The region page and setup mode must
        // survive, and the later pick must still reach the new activity.
        d.recreate();
        assertTrue(d.text(), d.text().contains("当前区服\n" + NAMES[1]) && d.text().contains("授权 / 检查目录"));
        d.pick(game.getDataRoot());
        waitFor(d, "目录授权有效");
        d.back();
        d.tap("完成授权，返回首页");
        d.tap(NAMES[1]);
        // The saved-grant note appears for the region that was granted, and below for no other
        // region.
        assertTrue(d.text(), d.text().contains("目录授权已保存"));
        d.back();
        d.tap(NAMES[0]);
        assertFalse(d.text(), d.text().contains("目录授权已保存"));
    }

    @Test
    public void notificationPermissionAskedOnceBeforeTheFirstImport() {
        Device d = launchIn(3);
        d.tap(NAMES[0]);
        // Two import attempts run, yet the count below must be 1: POST_NOTIFICATIONS is requested
        // only before the first import.
        for (int i = 0; i < 2; i++) {
            d.tap("导入并启动");
            waitFor(d, "当前用户未安装该游戏");
        }
        assertEquals(1, d.outside.stream().filter(intent -> java.util.Arrays.asList(intent.getStringArrayExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")).contains(Manifest.permission.POST_NOTIFICATIONS)).count());
    }

    // While an import runs, the bar shows the percent of the status line that the service writes.
    @Test
    public void progressBarFollowsTheImportStatus() {
        Device d = launchIn(3);
        d.tap(NAMES[0]);
        // running is set by hand so the screen treats the status as a live import. The finally
        // block clears it even when an assertion fails.
        ImportService.running = true;
        try {
            // The status is written to the "state" preferences under "last"; the bar must show the
            // 37 from its trailing percent.
            d.app.getSharedPreferences("state", 0).edit().putString("last", "正在导入 37%").apply();
            waitFor(d, "正在导入 37%");
            android.widget.ProgressBar bar = ((MainActivity) d.top()).progressBar;
            assertTrue(bar.isShown() && bar.getProgress() == 37);
        } finally {
            ImportService.running = false;
        }
    }
}
