/*
 * Sends the SDK's HTTP calls through OkHttp. sendRequest takes either a JSON description
 * (requestType, headers, url, paramsType, params) or a bare URL, and sends it without reporting
 * any outcome. preloadRequest posts an encrypted ad request and passes the decoded JSON reply to a
 * TGADRequestListener. Both use enqueue, so network work and response handling run on OkHttp's
 * worker threads. The useHttps flag is shared state: it is cleared when TLS setup or the issuer
 * lookup throws, and it decides which client the field initializer builds and which scheme
 * addScheme prepends.
 */
package com.pelnotra.tgsdklib.request;

import android.text.TextUtils;
import android.util.Log;

import com.pelnotra.tgsdklib.TGADConfig;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import com.pelnotra.tgsdklib.utils.CryptoUtils;

/**
 * Request by okhttp (default)
 */
class OkHttpRequester implements RequestSender {

    private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType textType = MediaType.parse("text/plain; charset=utf-8");
    private static boolean isDebug = false;
    /**
     * Must stay above socketFactory and client: initializers run in order, so
     * createSslSocketFactory can clear this flag before the client initializer reads it.
     */
    private boolean useHttps = true;
    private PlatformTrustManager trustManager = new PlatformTrustManager();
    private SSLSocketFactory socketFactory = createSslSocketFactory();
    /**
     * While useHttps is still true, the client gets its own TLS socket factory and
     * PlatformTrustManager, as fresh instances rather than the fields above; otherwise OkHttp's
     * default TLS setup is kept. Both variants retry on connection failure.
     */
    private OkHttpClient client = useHttps ? new OkHttpClient.Builder()
                                                            .retryOnConnectionFailure(true)
                                                            .sslSocketFactory(createSslSocketFactory(), new PlatformTrustManager())
                                                            .addInterceptor(new LogInterceptor("TGSDK", true).setLogEnabled(isDebug))
                                                            .build() :
                                           new OkHttpClient.Builder()
                                                            .retryOnConnectionFailure(true)
                                                            .addInterceptor(new LogInterceptor("TGSDK", true).setLogEnabled(isDebug))
                                                            .build();

    // Joins the params as key=value pairs separated by "&"
    private String toQueryString(JSONObject params) {
        // Null or empty params yield the empty string, which the TEXT branch treats as no body.
        String result = "";
        if (params != null && params.length() > 0) {
            Iterator<String> iterator = params.keys();
            StringBuilder builder = new StringBuilder();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.optString(key);
                if (builder.length() > 0) {
                    builder.append("&");
                }
                // Appended without URL encoding, in keys() order: {"a":"1","b":"x y"} gives
                // a=1&b=x y, and a nested object is added as its JSON text.
                builder.append(key).append("=").append(value);
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Only the URL is set here; the method, headers and body come from the caller's builder.
     * Failures are dropped, and each response is closed unread to release its connection. A
     * malformed URL makes builder.url throw, and the catch swallows it.
     */
    private void executeRequest(Request.Builder builder, String url) {
        try {
            // only a link sent whole-encoded (no "://") is decoded; a plain one goes as it is
            String decode = url.contains("://") ? url : URLDecoder.decode(url, "UTF-8");
            // URLDecoder also maps each '+' to a space in a URL it decodes.
            Request request = builder.url(decode).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        } catch (Exception ignore) { }
    }

    private String addScheme(String site) {
        int i = site.indexOf("://");
        if (i >= 0) {
            site = site.substring(i + 3);
        }
        return useHttps ? "https://" + site : "http://" + site;
    }

    /**
     * Returns null and clears useHttps if any step throws. Since this runs from the socketFactory
     * initializer before client is built, that selects the plain builder and makes later preload
     * URLs use http.
     */
    private SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory socketFactory = null;
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {new PlatformTrustManager() }, new SecureRandom());
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception ignore) {
            useHttps = false;
        }
        return socketFactory;
    }

    @Override
    public void sendRequest(String request) {
        Request.Builder builder = new Request.Builder();
        try {
            JSONObject jRequest = new JSONObject(request);
            String requestType = jRequest.optString("requestType");
            JSONObject headers = jRequest.optJSONObject("headers");

            if (client == null) client = new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(new LogInterceptor("TGSDK", true).setLogEnabled(isDebug)).build();

            if (headers != null && headers.length() > 0) {
                Iterator<String> iterator = headers.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = headers.optString(key);
                    // Headers with an empty key or value are skipped, not rejected.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        builder.addHeader(key, value);
                    }
                }
            }
            // optString gives "" for a missing requestType, which matches no case, so nothing is
            // sent. The labels accept only all-upper or all-lower spellings.
            switch (requestType) {
                case "GET":
                case "get":
                    String url = jRequest.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        executeRequest(builder, url);
                    }
                    break;
                case "POST":
                case "post":
                    String type = jRequest.optString("paramsType");
                    String url1 = jRequest.optString("url");
                    // A POST is dropped unless both url and paramsType are non-empty.
                    if (!TextUtils.isEmpty(url1) && !TextUtils.isEmpty(type)) {
                        switch (type) {
                            case "TEXT":
                            case "text":
                                String params = toQueryString(jRequest.optJSONObject("params"));

                                // With no params, post() is never called, so this branch, like the
                                // default one, sends a GET rather than an empty POST.
                                if (!TextUtils.isEmpty(params)) {
                                    builder.post(RequestBody.create(textType, params));
                                }
                                executeRequest(builder, url1);
                                break;
                            case "JSON":
                            case "json":
                                // optString turns a params object into its JSON text and leaves a
                                // params string unchanged.
                                String paramsjson = jRequest.optString("params");
                                if (!TextUtils.isEmpty(paramsjson)) {
                                    builder.post(RequestBody.create(jsonType, paramsjson));
                                }
                                executeRequest(builder, url1);
                                break;
                            default:
                                executeRequest(builder, url1);
                                break;
                        }
                    }
                    break;
            }
        } catch (Exception ignore) {
            // Reached when the string is not JSON or a step above throws. The raw string is then
            // used as a URL, which is how a bare link gets sent as a GET.
            executeRequest(builder, request);
        }

    }

    @Override
    public void preloadRequest(String url, JSONObject request, final TGADRequestListener listener) {
        try {
            String site = addScheme(url);
            // A new client is built per call, with 20-second connect and read timeouts. It has no
            // custom socket factory, so TLS uses OkHttp's defaults.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                                                            .readTimeout(20, TimeUnit.SECONDS)
                                                            .retryOnConnectionFailure(true)
                                                            .addInterceptor(new LogInterceptor("TGSDK", true).setLogEnabled(isDebug))
                                                            .build();

            final String appId = TGADConfig.sharedInstance().appId;
            // The same appId is passed to CryptoUtils to encrypt here and to decrypt the reply,
            // and it is also sent as the PelnoTra-App-ID header.
            String requestBody = CryptoUtils.encrypt(request.toString(), appId);
            RequestBody body = RequestBody.create(textType, requestBody);
            client.newCall(new Request.Builder().url(site)
                                                .removeHeader("User-Agent")
                                                .addHeader("User-Agent", TextUtils.isEmpty(TGADConfig.sharedInstance().userAgent) ? "" : TGADConfig.sharedInstance().userAgent)
                                                .addHeader("Content-Type", "text/plain")
                                                .addHeader("Accept", "text/plain")
                                                .addHeader("PelnoTra-App-ID", appId)
                                                .post(body).build())
                         .enqueue(new Callback() {
                             @Override
                             public void onFailure(Call call, IOException e) {
                                 // Connection errors and timeouts arrive here on a worker thread.
                                 if (listener != null) {
                                     listener.onPreloadFailure("Preload request failed, msg is " + e.getLocalizedMessage());
                                 }
                             }

                             @Override
                             public void onResponse(Call call, Response response) {
                                 if (listener != null) {
                                     String string = null;
                                     try {
                                         // string() reads the whole body and closes it.
                                         string = response.body().string();
                                     } catch (IOException e) {
                                         listener.onPreloadFailure("Preload request failed");
                                         return;
                                     }
                                     if (!TextUtils.isEmpty(string)) {
                                         // A body wrapped in braces is used as plain JSON;
                                         // anything else is decrypted first, so both reply forms
                                         // are accepted.
                                         if (!string.startsWith("{") || !string.endsWith("}")) {
                                             string = CryptoUtils.decrypt(string, appId);
                                         }

                                         if (isDebug) Log.e("TGSDK", string);
                                         try {
                                             JSONObject jsonObject = new JSONObject(string);
                                             // A non-empty error wins over errCode. Since
                                             // optString returns "" for a missing key, a reply
                                             // with neither, such as {"data":{}}, counts as
                                             // success. When errCode is set, errorMessage is
                                             // reported.
                                             if (!"".equals(jsonObject.optString("error"))) {
                                                 listener.onPreloadFailure(jsonObject.optString("error"));
                                             } else if (!TextUtils.isEmpty(jsonObject.optString("errCode"))) {
                                                 listener.onPreloadFailure(jsonObject.optString("errorMessage"));
                                             } else {
                                                 listener.onPreloadSuccess(jsonObject);
                                             }
                                         } catch (Exception e) {
                                             // Covers a reply that is still not JSON after
                                             // decryption, and exceptions thrown by the listener's
                                             // own callbacks.
                                             listener.onPreloadFailure("Preload request failed");
                                         }
                                     } else {
                                         listener.onPreloadFailure("Preload request failed");
                                     }
                                 }
                             }
                         });
        } catch (Exception e) {
            // Errors while building the call are reported on the caller's thread, not on a worker
            // thread.
            if (listener != null) {
                listener.onPreloadFailure("Preload request failed");
            }
        }
    }

    // Hands certificate checks to the system's default trust store
    private class PlatformTrustManager implements X509TrustManager {
        /**
         * Null if the platform offers no X509TrustManager or the lookup throws.
         */
        private final X509TrustManager delegate = loadPlatformTrustManager();

        private X509TrustManager loadPlatformTrustManager() {
            try {
                // A null KeyStore makes the factory load the platform's default trust anchors; the
                // first X509TrustManager found is used.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (Exception ignore) {
            }
            return null;
        }

        private X509TrustManager checkedDelegate() throws CertificateException {
            // Without a delegate every check throws, so the handshake fails.
            if (delegate == null) {
                throw new CertificateException("No platform trust manager");
            }
            return delegate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkedDelegate().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkedDelegate().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] x509Certificates;
            try {
                // With no delegate, an empty array is returned. If the delegate throws, null is
                // returned and the outer useHttps is cleared, so later addScheme calls build http
                // URLs.
                x509Certificates = delegate != null ? delegate.getAcceptedIssuers() : new X509Certificate[0];
            } catch (Exception ignore) {
                x509Certificates = null;
                useHttps = false;
            }
            return x509Certificates;
        }
    }
}
