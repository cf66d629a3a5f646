/*
 * Sends HTTP requests with HttpURLConnection: a one-way request that only waits for the status
 * code, and a synchronous JSON POST whose response becomes a success or failure call on a
 * TGADRequestListener. preloadRequest does all its work, including the listener call, on the
 * caller's thread. The TGADConfig json flag sets both the Accept header and how the response body
 * is parsed. Connections and streams are released in a finally block on every path.
 */
package com.pelnotra.tgsdklib.request;

import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.utils.StreamUtil;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class FallbackRequester implements RequestSender {
    @Override
    public void sendRequest(String url) {
        // Reading the response code is what sends the request; the body is never read and an
        // IOException is only logged.
        try {
            ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preloadRequest(final String url,final JSONObject postParams, final TGADRequestListener listener) {
        // Read once, so the Accept header and the parsing branch below agree for this request.
        final boolean isJson = TGADConfig.sharedInstance().json;

        // postParams must be non-null; it is used here, before the try, so a null throws to the
        // caller.
        TGADUtil.debug(postParams.toString());
        DataOutputStream outStream = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL serverUrl = new URL(url);
            conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("User-Agent", "sgsdk.tgsdklib");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", isJson ? "application/json" : "text/xml");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            outStream = new DataOutputStream(conn.getOutputStream());
            // The request body is the JSON text encoded as UTF-8.
            outStream.write(postParams.toString().getBytes("UTF-8"));
            outStream.flush();
            outStream.close();
            int code = conn.getResponseCode();
            // Only HTTP 200 counts; any other code, such as 404, yields a fixed message followed
            // by that code.
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                String result = StreamUtil.readStream(is);
                TGADUtil.debug(result);
                // An empty body is reported with the same fixed message as a JSON syntax error.
                if (TextUtils.isEmpty(result)) {
                    listener.onPreloadFailure("数据解析错误");
                } else {
                    if (isJson) {
                        try {
                            JSONObject resJson = new JSONObject(result);
                            // In JSON mode a non-empty error field turns the response into a
                            // failure that carries that field's text; otherwise the whole object
                            // is passed on.
                            if (!TextUtils.isEmpty(resJson.optString("error"))) {
                                listener.onPreloadFailure(resJson.optString("error"));
                            } else {
                                listener.onPreloadSuccess(resJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onPreloadFailure("数据解析错误");
                        }
                    } else {
                        // In the other mode StreamUtil.parseJson converts the raw text, and the
                        // result goes to onPreloadSuccess without an error check.
                        JSONObject wrapperJson = StreamUtil.parseJson(result);
                        listener.onPreloadSuccess(wrapperJson);
                    }
                }
            } else {
                listener.onPreloadFailure("网络请求错误:" + code);
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onPreloadFailure("网络请求错误");
        } finally {
            // Close errors are only logged, so disconnect below still runs.
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (conn != null) {
                conn.disconnect();
            }

        }
    }

}
