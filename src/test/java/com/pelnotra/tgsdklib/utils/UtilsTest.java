package com.pelnotra.tgsdklib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void theDownloadPathIsInTheSdksCacheFolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = TGADUtil.getAbsoluteDownloadPath(activity, "TGVideoAD_1.mp4");
        assertEquals(new File(activity.getExternalFilesDir("TGSDKCACHE"), "TGVideoAD_1.mp4").getAbsolutePath(), path);
    }

    @Test
    public void theUserAgentEscapesWhatIsNotPrintableAscii() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; 设备\t1)");
        assertEquals("Mozilla/5.0 (Linux; \\u8bbe\\u5907\\u00091)", TGADUtil.getUserAgent(activity));
        assertEquals("", TGADUtil.getUserAgent(null));
    }

    @Test
    public void anAppIsInstalledOnlyWhenThePackageIsThere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(activity.getPackageManager()).installPackage(game);
        assertTrue(TGADUtil.isInstallApp(activity, "com.example.game"));
        assertFalse(TGADUtil.isInstallApp(activity, "com.example.other"));
        assertFalse(TGADUtil.isInstallApp(activity, ""));
        assertFalse(TGADUtil.isInstallApp(null, "com.example.game"));
    }

    @Test
    public void aMapBecomesAJsonObject() throws Exception {
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put("adid", "banner-1");
        map.put(3, 50);
        JSONObject json = new JSONObject(TGADUtil.mapToJson(map));
        assertEquals("banner-1", json.getString("adid"));
        assertEquals(50, json.getInt("3"));
    }

    @Test
    public void theRequestCipherComesBackWithItsKeyOnly() {
        String cipher = CryptoUtils.encrypt("{\"adtype\":\"0\"}", "app-1");
        assertNotEquals("{\"adtype\":\"0\"}", cipher);
        assertEquals("{\"adtype\":\"0\"}", CryptoUtils.decrypt(cipher, "app-1"));
        assertNull(CryptoUtils.decrypt(cipher, "app-2"));
        assertNull(CryptoUtils.decrypt("not a cipher", "app-1"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", CryptoUtils.hash("hello"));
    }
}
