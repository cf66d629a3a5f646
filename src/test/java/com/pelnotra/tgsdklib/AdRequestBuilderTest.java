/*
 * Builds ad requests after initializing the SDK on a Robolectric activity and checks the JSON they
 * carry: app id, package name as bundle, user id, and the GDPR and age flags as set. The token
 * must equal CryptoUtils.hash of seven request fields joined in a fixed order and be 32 characters
 * long; size fields appear only for ad type 3.
 */
package com.pelnotra.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelnotra.tgsdklib.utils.CryptoUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestBuilderTest {

    @Test
    public void buildsTheRequestWithItsTokenAndSizeForBannersOnly() throws Exception {
        // Clears the SDK singletons so initialize starts fresh in this JVM.
        SdkReset.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TGADSDK.initialize(activity, "app-1", "tg-7");
        TGADSDK.sharedInstance().setUserGDPRConsentStatus("1");
        TGADSDK.sharedInstance().setIsAgeRestrictedUser("0");

        JSONObject request = AdRequestBuilder.buildRequest(activity, "0", 320, 50);
        JSONObject app = request.getJSONObject("app");
        JSONObject device = request.getJSONObject("device");
        assertEquals("app-1", app.getString("appid"));
        assertEquals(activity.getPackageName(), app.getString("bundle"));
        assertEquals("tg-7", request.getJSONObject("user").getString("tgid"));
        assertEquals("1", request.getString("gdpr"));
        assertEquals("0", request.getString("agerestricted"));
        assertFalse(request.has("adw"));
        // Rebuilding the token from the request's own fields pins both the field set and their
        // order, whatever the two time values were.
        String joined = app.getString("appid") + app.getString("channelid") + app.getString("bundle")
                + app.getString("name") + app.getString("appv") + device.getString("starttime") + device.getString("time");
        assertEquals(CryptoUtils.hash(joined), request.getString("token"));
        assertEquals(32, request.getString("token").length());

        // Type 3 takes adw and adh from the size arguments, which type 0 left out.
        JSONObject banner = AdRequestBuilder.buildRequest(activity, "3", 320, 50);
        assertEquals("3", banner.getString("adtype"));
        assertEquals(320, banner.getInt("adw"));
        assertEquals(50, banner.getInt("adh"));
        assertTrue(banner.has("token"));
    }
}
