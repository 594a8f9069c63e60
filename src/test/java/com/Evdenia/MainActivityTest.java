package com.Evdenia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.GameResource;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsRegionsAndOpensDetailPage() {
        Device device = Device.launch();
        String home = device.text();
        for (String name : GameResource.regionNames) assertTrue(home, home.contains(name));
        assertTrue(home, home.contains("授权中心"));
        device.tap(GameResource.regionNames[0]);
        String detail = device.text();
        assertTrue(detail, detail.contains("导入并启动") && detail.contains("删除注入") && detail.contains("管理授权方式"));
    }
}
