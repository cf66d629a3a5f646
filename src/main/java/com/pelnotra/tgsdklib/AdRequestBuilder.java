/*
 * Assembles the JSON body of an ad request. buildRequest is the public entry point: it gathers
 * app, device and user blocks, fixed source, version and integration values, and the consent
 * flags. It also adds a token hashed from selected app and device fields, and for adtype "3" the
 * ad width and height. The static currentActivity is set on every build before buildUserInfo runs,
 * because buildUserInfo reads the locale through it. Most failures are caught and logged, so a
 * request may come back with fields missing rather than as an exception.
 */
package com.pelnotra.tgsdklib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelnotra.tgsdklib.utils.TGADUtil;
import com.pelnotra.tgsdklib.utils.CryptoUtils;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告请求Json构造Builder
 */
public class AdRequestBuilder {
    /**
     * The most recent activity passed to buildBaseRequest or buildRequest; both assign it before
     * buildUserInfo, which dereferences it.
     */
    @SuppressLint("StaticFieldLeak")
    private static android.app.Activity currentActivity;

    private static String getTimeZoneName() {
        String str = "";
        try {
            // Passing false and 0 (TimeZone.SHORT) gives the short standard-time name of the
            // default zone, even during daylight saving; "" is returned if the lookup throws.
            str = TimeZone.getDefault().getDisplayName(false, 0);
        } catch (Exception ignored) {
        }
        return str;
    }

    /**
     * 生成app信息
     * @param mActivity main activity
     * @return jsonObject
     */
    private static JSONObject buildAppInfo(Activity mActivity) {
        // A NameNotFoundException is thrown before any put, so the object comes back empty. The
        // caller's getString("appid") then throws JSONException, which skips the token and every
        // field after it.
        JSONObject jSONObject = new JSONObject();
        try {
            String bundle = mActivity.getPackageName();
            PackageManager packageManager = mActivity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(bundle, 0);
            PackageInfo pkg = mActivity.getPackageManager().getPackageInfo(bundle, 0);

            jSONObject.put("appid", TGADConfig.sharedInstance().appId);
            jSONObject.put("channelid", "10009");
            jSONObject.put("bundle", bundle);
            jSONObject.put("name", packageManager.getApplicationLabel(applicationInfo));
            // versionCode becomes a string, e.g. 12 → "12".
            jSONObject.put("appv", pkg.versionCode + "");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    /**
     * 构造基础请求
     * @param activity main activity
     * @param adType 广告类型
     * @return jsonObject
     */
    private static JSONObject buildBaseRequest(Activity activity, String adType) {
        // This must run before buildUserInfo below, which reads currentActivity.
        currentActivity = activity;
        JSONObject pmsgObject = new JSONObject();
        try {
            pmsgObject.put("type", TGADConfig.sharedInstance().json ? "json" : "xml");
            // A null or empty adType is sent as "0".
            pmsgObject.put("adtype", TextUtils.isEmpty(adType) ? "0" : adType);

            JSONObject appObj = buildAppInfo(activity);
            pmsgObject.put("app", appObj);

            JSONObject deviceObj = buildDeviceInfo(activity);
            pmsgObject.put("device", deviceObj);

            pmsgObject.put("user", buildUserInfo());
            pmsgObject.put("source", "Examplead");
            pmsgObject.put("version", "1.0.7");

            // The token input joins appid, channelid, bundle, name, appv, starttime and time with
            // no separators. Because time is in whole seconds, the token differs from one second
            // to the next. Any missing key makes getString throw, leaving out token, gdpr,
            // agerestricted and integration.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(appObj.getString("appid"));
            stringBuilder.append(appObj.getString("channelid"));
            stringBuilder.append(appObj.getString("bundle"));
            stringBuilder.append(appObj.getString("name"));
            stringBuilder.append(appObj.getString("appv"));
            stringBuilder.append(deviceObj.getString("starttime"));
            stringBuilder.append(deviceObj.getString("time"));

            pmsgObject.put("token", CryptoUtils.hash(stringBuilder.toString()));
            pmsgObject.put("gdpr", TGADSDK.sharedInstance().getUserGDPRConsentStatus());
            pmsgObject.put("agerestricted", TGADSDK.sharedInstance().getIsAgeRestrictedUser());
            pmsgObject.put("integration", "client");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pmsgObject;
    }

    /**
     * 构造请求, 类型为"3"时带广告尺寸
     * @param activity main activity
     * @param adType 广告类型
     * @param adWidth 广告宽度
     * @param adHeight 广告高度
     * @return json
     */
    public static JSONObject buildRequest(Activity activity, String adType, int adWidth, int adHeight) {
        // adType must be non-null, since equalsIgnoreCase is called on it directly.
        JSONObject jSONObject;
        // Any type other than "3" uses buildBaseRequest. The "3" branch repeats the same steps
        // inline and then adds adw and adh, so a field change has to be made in both places.
        if (!adType.equalsIgnoreCase("3")) {
            jSONObject = buildBaseRequest(activity, adType);
        } else {
            currentActivity = activity;
            jSONObject = new JSONObject();
            try {
                jSONObject.put("type", TGADConfig.sharedInstance().json ? "json" : "xml");
                jSONObject.put("adtype", TextUtils.isEmpty(adType) ? "0" : adType);

                JSONObject appObj = buildAppInfo(activity);
                jSONObject.put("app", appObj);

                JSONObject deviceObj = buildDeviceInfo(activity);
                jSONObject.put("device", deviceObj);

                jSONObject.put("user", buildUserInfo());
                jSONObject.put("source", "Examplead");
                jSONObject.put("version", "1.0.7");

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(appObj.getString("appid"));
                stringBuilder.append(appObj.getString("channelid"));
                stringBuilder.append(appObj.getString("bundle"));
                stringBuilder.append(appObj.getString("name"));
                stringBuilder.append(appObj.getString("appv"));
                stringBuilder.append(deviceObj.getString("starttime"));
                stringBuilder.append(deviceObj.getString("time"));
                jSONObject.put("token", CryptoUtils.hash(stringBuilder.toString()));
                jSONObject.put("gdpr", TGADSDK.sharedInstance().getUserGDPRConsentStatus());
                jSONObject.put("agerestricted", TGADSDK.sharedInstance().getIsAgeRestrictedUser());
                jSONObject.put("integration", "client");
                // Width and height are sent as the caller's ints without checks.
                jSONObject.put("adw", adWidth);
                jSONObject.put("adh", adHeight);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jSONObject;
    }

    /**
     * 构造隐私json
     * @param jsonObject 目标json
     */
    private static void fillPrivacyFields(JSONObject jsonObject) {
        // The identifier fields are always written with blank values and simstatus 0; nothing is
        // read from the device here.
        try {
            jsonObject.put("imei", "");
            jsonObject.put("imsi", "");
            jsonObject.put("simstatus", 0);
            jsonObject.put("mac", "");
            jsonObject.put("routemac", "");
            jsonObject.put("routessid", "");
        } catch (JSONException e) {

        }
    }

    private static String getOsVersion() {
        // split takes a regex, so the dot is quoted to match literally. "9.1" splits into two
        // parts and becomes "9.1.0"; "10" and "8.1.0" are returned unchanged.
        String[] split = Build.VERSION.RELEASE.split(Pattern.quote("."));
        if (split.length == 2) {
            return Build.VERSION.RELEASE + ".0";
        }
        return Build.VERSION.RELEASE;
    }

    /**
     * 构造设备信息
     * @param activity main activity
     * @return jsonObject
     */
    @SuppressLint("HardwareIds")
    private static JSONObject buildDeviceInfo(Activity activity) {
        JSONObject jSONObject = new JSONObject();
        try {
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
            // PHONE_TYPE_NONE (0) is sent as "5", and any telephony type as "4", both as strings.
            jSONObject.put("type", String.valueOf(((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == 0 ? 5 : 4));
            jSONObject.put("anid", deviceId);
            jSONObject.put("aaid", TGADSDK.sharedInstance().aaid);
            fillPrivacyFields(jSONObject);
            jSONObject.put("ip", "");
            jSONObject.put("language", Locale.getDefault().getLanguage());
            jSONObject.put("maker", Build.MANUFACTURER);
            jSONObject.put("brand", Build.BRAND);
            jSONObject.put("model", getModel());
            jSONObject.put("devicename", Build.DEVICE);
            jSONObject.put("os", "1");
            jSONObject.put("osversion", getOsVersion());
            jSONObject.put("apilevel", Build.VERSION.SDK_INT);
            jSONObject.put("conntype", getConnectionType(activity));
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            jSONObject.put("screenwidth", displayMetrics.widthPixels);
            jSONObject.put("screenheight", displayMetrics.heightPixels);
            jSONObject.put("density", displayMetrics.density);
            int orientation = activity.getResources().getConfiguration().orientation;
            // Landscape maps to 2, portrait to 1, and anything else to 0.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                jSONObject.put("orientation", 2);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                jSONObject.put("orientation", 1);
            } else {
                jSONObject.put("orientation", 0);
            }
            // Reports 1 when an su binary exists at either of the two system paths, else 0.
            if (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) {
                jSONObject.put("jailbreak", 1);
            } else {
                jSONObject.put("jailbreak", 0);
            }
            // starttime is whole seconds since boot and time is Unix seconds; both feed the
            // request token.
            jSONObject.put("starttime", getElapsedSeconds());
            jSONObject.put("time", System.currentTimeMillis() / 1000);
            jSONObject.put("ua", TGADUtil.getUserAgent(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SecurityException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return jSONObject;
    }

    /**
     * 获取网络类型
     * @param context context
     * @return string network
     */
    private static String getConnectionType(Activity context) {
        try {
            // Returns "1" for TYPE_WIFI (1). For TYPE_MOBILE (0), the subtype code is bucketed
            // into "2", "3" or "4" (e.g. subtype 13 → "4"). No connection, any other network type
            // or an exception gives "6".
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == 1) {
                    return "1";
                }
                if (activeNetworkInfo.getType() == 0) {
                    String subtypeName = activeNetworkInfo.getSubtypeName();
                    switch (activeNetworkInfo.getSubtype()) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                            return "2";
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                            return "3";
                        case 13:
                            return "4";

                        default:
                            // Unknown subtypes are matched by name. Three names map to "3"; any
                            // other name is returned as it stands, so the value may be arbitrary
                            // text.
                            if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                return "3";
                            }
                            return subtypeName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "6";
    }

    /**
     * 构造用户信息
     * @return json
     */
    private static JSONObject buildUserInfo() {
        // Sends tgid plus a geography block whose only filled field is the time zone name. The
        // locale lookup below dereferences currentActivity, so a build method must have set it
        // first.
        JSONObject jSONObject = new JSONObject();
        JSONObject jSONObject2 = new JSONObject();
        currentActivity.getResources().getConfiguration().locale.getCountry();
        try {
            jSONObject.put("tgid", TGADConfig.sharedInstance().tgid);
            jSONObject2.put("lat", "");
            jSONObject2.put("long", "");
            jSONObject2.put("countrycode", "");
            jSONObject2.put("city", "");
            jSONObject2.put("timezone", getTimeZoneName());
            jSONObject.put("geography", jSONObject2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    private static Long getElapsedSeconds() {
        // Whole seconds since boot, e.g. 3,600,500 ms → 3600; 0 if the read throws.
        Long j = 0L;
        try {
            j = Long.valueOf(SystemClock.elapsedRealtime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return j;
    }

    /**
     * 获取设备型号
     * @return 设备型号
     */
    private static String getModel() {
        String str = "unkonwn";
        try {
            // Spaces are stripped, so "Pixel 4 XL" becomes "Pixel4XL".
            str = Build.MODEL.replace(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
