/*
 * Static helpers for an SDK: a logger that only writes when debugging is on, a lazily built shared
 * OkHttpClient, a resolver for cache file paths, and device queries for an IMEI, the user agent,
 * the installed packages and whether one package is installed. The client is created on the first
 * getClient call and reused after that. createSSLSocketFactory and the nested SystemTrustManager
 * both feed its sslSocketFactory call, so TLS trust is handed to the platform's default X509 trust
 * manager. Most device queries swallow exceptions and return an empty string, null or false
 * instead of throwing.
 */
package com.pelnotra.tgsdklib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.File;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelnotra.tgsdklib.request.LogInterceptor;

public class TGADUtil {

    /**
     * Read by debug(); when false, debug messages are dropped, while warning() still logs.
     */
    public static boolean debug = false;
    private static OkHttpClient okHttpClient;

    public static void setDebug(boolean debug) {
        TGADUtil.debug = debug;
    }

    public static void setDebug() {
        TGADUtil.debug = true;
    }

    /**
     * Builds a TLS context around SystemTrustManager. Returns null if the context cannot be
     * created or initialised, because every exception is swallowed.
     */
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            X509TrustManager[] trustManager = {new TGADUtil.SystemTrustManager()}; // 添加信任证书
            sc.init(null, trustManager, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception ignored) {
        }

        return ssfFactory;
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d("TGSDKAD", msg);
        }
    }

    public static void warning(String msg) {
        // The message is framed by asterisk banner lines so it stands out in logcat.
        String warning = "\n********  TGSDK Warning!!!  ********\n**  " + msg + "\n************************************\n";
        Log.w("TGSDK", warning);
    }

    public static String getAbsoluteDownloadPath(Activity activity, String fileName) {
        String path;
        // External storage is used when it is mounted or not removable. A null directory from
        // getExternalFilesDir or getExternalCacheDir raises a NullPointerException, which drops to
        // the next fallback, ending at the internal cache dir. Example: fileName "a.apk" gives the
        // external files path followed by TGSDKCACHE/a.apk when nothing fails.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            try {
                path = activity.getExternalFilesDir("TGSDKCACHE").getAbsolutePath();
            } catch (Exception e) {
                try {
                    path = activity.getExternalCacheDir().getAbsolutePath();
                } catch (Exception e1) {
                    path = activity.getCacheDir().getAbsolutePath();
                }
            }
        } else {
            path = activity.getCacheDir().getAbsolutePath();
        }

        return path + File.separator + fileName;
    }

    /**
     * Creates one client on the first call and returns the same instance afterwards. Every request
     * gets 3-minute connect, read and write timeouts and passes through a verbose LogInterceptor
     * tagged TGSDK.
     */
    public static OkHttpClient getClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient().newBuilder()
                    .addInterceptor(new LogInterceptor("TGSDK", true).setVerbose(true))
                    .connectTimeout(3, TimeUnit.MINUTES)   // 3 分钟
                    .readTimeout(3, TimeUnit.MINUTES)
                    .sslSocketFactory(createSSLSocketFactory(), new SystemTrustManager())
                    .writeTimeout(3, TimeUnit.MINUTES)
                    .build();
        }

        return okHttpClient;
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Below Lollipop no lookup is attempted and the result is an empty string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return "";
            }

            if (telephonyManager != null) {
                Class<?> clz = telephonyManager.getClass();

                try {
                    // Looks up getImei(int) by reflection and queries it for slots 0 and 1; the
                    // first non-empty value wins. A missing method or any failure during the call
                    // falls through to the empty-string return.
                    Method imeiMethod = clz.getDeclaredMethod("getImei", int.class);
                    String imei1 = (String) imeiMethod.invoke(telephonyManager, 0);
                    String imei2 = (String) imeiMethod.invoke(telephonyManager, 1);
                    if (!TextUtils.isEmpty(imei1)) {
                        return imei1;
                    } else if (!TextUtils.isEmpty(imei2)) {
                        return imei2;
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (Exception ignored) {
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns an object with key "apks" holding an array of {name, package, versioncode,
     * versionname} entries. Returns null when the package list is empty or enumerating it throws.
     * An entry whose fields fail to load is skipped rather than ending the list.
     */
    static JSONObject getInstalledApk(Context context) {
        JSONObject object = null;
        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages == null || packages.size() == 0) {
                return object;
            }

            for (int i = 0; i < packages.size(); i++) {
                JSONObject appObj = new JSONObject();
                try {
                    PackageInfo packageInfo = packages.get(i);
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    //跳过未更新过的系统应用
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 && (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                        appObj = null;
                    } else {
                        appObj.put("name", applicationInfo.loadLabel(pm).toString());
                        appObj.put("package", packageInfo.packageName);
                        appObj.put("versioncode", packageInfo.versionCode);
                        appObj.put("versionname", packageInfo.versionName);
                    }
                } catch (Exception e) {
                    appObj = null;
                }
                if (appObj != null) {
                    array.put(appObj);
                }
            }
        } catch (Exception e) {
            return object;
        }

        try {
            jsonObject.put("apks", array);
            object = jsonObject;
        } catch (JSONException ignored) {
        }

        return object;
    }

    public static String getUserAgent(Context context) {
        String ua = "";
        if (context == null) {
            return ua;
        }

        // WebSettings.getDefaultUserAgent exists from API 17. On older releases, or if that call
        // throws, the JVM http.agent property is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                ua = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                ua = System.getProperty("http.agent");
            }
        } else {
            ua = System.getProperty("http.agent");
        }

        // Characters outside printable ASCII 32 to 126 are replaced by a backslash, the letter u
        // and four hex digits; for example é (0xE9) becomes backslash u00e9, so the result holds
        // only printable ASCII. If the agent string is null, length() throws, the loop is skipped
        // and an empty string is returned.
        StringBuilder s = null;
        try {
            s = new StringBuilder();
            int length = ua.length();
            for (int i = 0; i < length; i++) {
                char ch = ua.charAt(i);
                if (ch > 31 && ch < 127) {
                    s.append(ch);
                } else {
                    s.append(String.format("\\u%04x", (int) ch));
                }
            }
        } catch (Exception ignored) {
        }
        return s.toString();
    }

    /**
     * Scans every installed package linearly for an exact package-name match. Returns false for a
     * null context, an empty name, an empty package list or any exception during the query.
     */
    public static boolean isInstallApp(Context context, String pkgName) {
        if (context == null) {
            return false;
        } else if (TextUtils.isEmpty(pkgName)) {
            return false;
        } else {
            boolean isInstalled = false;

            try {
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                if (packages == null || packages.size() == 0) {
                    return false;
                }

                for (int i = 0; i < packages.size(); i++) {
                    if (pkgName.equals(packages.get(i).packageName)) {
                        isInstalled = true;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }

            return isInstalled;
        }
    }

    /**
     * Keys are converted with String.valueOf, so a null key becomes "null". An entry that org.json
     * rejects with a JSONException is logged and left out, and the other entries still reach the
     * output.
     */
    public static String mapToJson(Map map) {
        JSONObject json = new JSONObject();
        for (Object o : map.entrySet()) {
            try {
                Map.Entry entry = (Map.Entry) o;
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json.toString();
    }

    // 委托给系统默认的证书校验
    private static class SystemTrustManager implements X509TrustManager {
        /**
         * Resolved once per instance, when it is constructed. It is null when no default X509
         * trust manager is available, and then both check methods reject every chain.
         */
        private final X509TrustManager delegate = findSystemTrustManager();

        /**
         * Initialising the factory with a null KeyStore loads the platform's default trusted CA
         * store; the first X509TrustManager it yields is used.
         */
        private static X509TrustManager findSystemTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (delegate == null) {
                throw new CertificateException("No system trust manager");
            }
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (delegate == null) {
                throw new CertificateException("No system trust manager");
            }
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With no delegate, an empty issuer list is reported rather than null.
            return delegate != null ? delegate.getAcceptedIssuers() : new X509Certificate[]{};
        }
    }
}
