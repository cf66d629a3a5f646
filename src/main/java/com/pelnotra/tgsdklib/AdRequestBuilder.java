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
    private static Activity currentActivity;

    private static String getTimeZoneName() {
        String name = "";
        try {
            // Passing false and TimeZone.SHORT gives the short standard-time name of the
            // default zone, even during daylight saving; "" is returned if the lookup throws.
            name = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        } catch (Exception ignored) {
        }
        return name;
    }

    /**
     * 生成app信息
     * @param activity main activity
     * @return jsonObject
     */
    private static JSONObject buildAppInfo(Activity activity) {
        // A NameNotFoundException is thrown before any put, so the object comes back empty. The
        // caller's getString("appid") then throws JSONException, which skips the token and every
        // field after it.
        JSONObject appInfo = new JSONObject();
        try {
            String bundle = activity.getPackageName();
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(bundle, 0);
            PackageInfo pkg = activity.getPackageManager().getPackageInfo(bundle, 0);

            appInfo.put("appid", TGADConfig.sharedInstance().appId);
            appInfo.put("channelid", "10009");
            appInfo.put("bundle", bundle);
            appInfo.put("name", packageManager.getApplicationLabel(applicationInfo));
            // versionCode becomes a string, e.g. 12 → "12".
            appInfo.put("appv", pkg.versionCode + "");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfo;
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
        JSONObject request = new JSONObject();
        try {
            request.put("type", TGADConfig.sharedInstance().json ? "json" : "xml");
            // A null or empty adType is sent as "0".
            request.put("adtype", TextUtils.isEmpty(adType) ? "0" : adType);

            JSONObject appObj = buildAppInfo(activity);
            request.put("app", appObj);

            JSONObject deviceObj = buildDeviceInfo(activity);
            request.put("device", deviceObj);

            request.put("user", buildUserInfo());
            request.put("source", "Examplead");
            request.put("version", "1.0.7");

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

            request.put("token", CryptoUtils.hash(stringBuilder.toString()));
            request.put("gdpr", TGADSDK.sharedInstance().getUserGDPRConsentStatus());
            request.put("agerestricted", TGADSDK.sharedInstance().getIsAgeRestrictedUser());
            request.put("integration", "client");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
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
        JSONObject request;
        // Any type other than "3" uses buildBaseRequest. The "3" branch repeats the same steps
        // inline and then adds adw and adh, so a field change has to be made in both places.
        if (!adType.equalsIgnoreCase("3")) {
            request = buildBaseRequest(activity, adType);
        } else {
            currentActivity = activity;
            request = new JSONObject();
            try {
                request.put("type", TGADConfig.sharedInstance().json ? "json" : "xml");
                request.put("adtype", TextUtils.isEmpty(adType) ? "0" : adType);

                JSONObject appObj = buildAppInfo(activity);
                request.put("app", appObj);

                JSONObject deviceObj = buildDeviceInfo(activity);
                request.put("device", deviceObj);

                request.put("user", buildUserInfo());
                request.put("source", "Examplead");
                request.put("version", "1.0.7");

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(appObj.getString("appid"));
                stringBuilder.append(appObj.getString("channelid"));
                stringBuilder.append(appObj.getString("bundle"));
                stringBuilder.append(appObj.getString("name"));
                stringBuilder.append(appObj.getString("appv"));
                stringBuilder.append(deviceObj.getString("starttime"));
                stringBuilder.append(deviceObj.getString("time"));
                request.put("token", CryptoUtils.hash(stringBuilder.toString()));
                request.put("gdpr", TGADSDK.sharedInstance().getUserGDPRConsentStatus());
                request.put("agerestricted", TGADSDK.sharedInstance().getIsAgeRestrictedUser());
                request.put("integration", "client");
                // Width and height are sent as the caller's ints without checks.
                request.put("adw", adWidth);
                request.put("adh", adHeight);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return request;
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
        JSONObject deviceInfo = new JSONObject();
        try {
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // PHONE_TYPE_NONE is sent as "5", and any telephony type as "4", both as strings.
            deviceInfo.put("type", String.valueOf(((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? 5 : 4));
            deviceInfo.put("anid", deviceId);
            deviceInfo.put("aaid", TGADSDK.sharedInstance().aaid);
            fillPrivacyFields(deviceInfo);
            deviceInfo.put("ip", "");
            deviceInfo.put("language", Locale.getDefault().getLanguage());
            deviceInfo.put("maker", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", getModel());
            deviceInfo.put("devicename", Build.DEVICE);
            deviceInfo.put("os", "1");
            deviceInfo.put("osversion", getOsVersion());
            deviceInfo.put("apilevel", Build.VERSION.SDK_INT);
            deviceInfo.put("conntype", getConnectionType(activity));
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            deviceInfo.put("screenwidth", displayMetrics.widthPixels);
            deviceInfo.put("screenheight", displayMetrics.heightPixels);
            deviceInfo.put("density", displayMetrics.density);
            int orientation = activity.getResources().getConfiguration().orientation;
            // Landscape maps to 2, portrait to 1, and anything else to 0.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                deviceInfo.put("orientation", 2);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                deviceInfo.put("orientation", 1);
            } else {
                deviceInfo.put("orientation", 0);
            }
            // Reports 1 when an su binary exists at either of the two system paths, else 0.
            if (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) {
                deviceInfo.put("jailbreak", 1);
            } else {
                deviceInfo.put("jailbreak", 0);
            }
            // starttime is whole seconds since boot and time is Unix seconds; both feed the
            // request token.
            deviceInfo.put("starttime", getElapsedSeconds());
            deviceInfo.put("time", System.currentTimeMillis() / 1000);
            deviceInfo.put("ua", TGADUtil.getUserAgent(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * 获取网络类型
     * @param context context
     * @return string network
     */
    private static String getConnectionType(Activity context) {
        try {
            // Returns "1" for TYPE_WIFI. For TYPE_MOBILE, the subtype is bucketed into "2", "3" or
            // "4" (e.g. NETWORK_TYPE_LTE → "4"). No connection, any other network type
            // or an exception gives "6".
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "1";
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String subtypeName = activeNetworkInfo.getSubtypeName();
                    switch (activeNetworkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "2";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "3";
                        case TelephonyManager.NETWORK_TYPE_LTE:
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
        JSONObject user = new JSONObject();
        JSONObject geography = new JSONObject();
        currentActivity.getResources().getConfiguration().locale.getCountry();
        try {
            user.put("tgid", TGADConfig.sharedInstance().tgid);
            geography.put("lat", "");
            geography.put("long", "");
            geography.put("countrycode", "");
            geography.put("city", "");
            geography.put("timezone", getTimeZoneName());
            user.put("geography", geography);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    private static Long getElapsedSeconds() {
        // Whole seconds since boot, e.g. 3,600,500 ms → 3600; 0 if the read throws.
        Long seconds = 0L;
        try {
            seconds = SystemClock.elapsedRealtime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return seconds;
    }

    /**
     * 获取设备型号
     * @return 设备型号
     */
    private static String getModel() {
        String model = "unkonwn";
        try {
            // Spaces are stripped, so "Pixel 4 XL" becomes "Pixel4XL".
            model = Build.MODEL.replace(" ", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
