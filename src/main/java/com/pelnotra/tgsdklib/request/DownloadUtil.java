/*
 * Downloads a URL to a file path through TGADUtil's shared client. download enqueues the call and
 * returns at once, and every callback runs on OkHttp's worker thread. Progress is reported while
 * the body is copied, and each path then ends with onDownloadSuccess or onDownloadFailed.
 */
package com.pelnotra.tgsdklib.request;

import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载文件到指定路径, 在 okhttp 的线程上回调
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    public static synchronized DownloadUtil get() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void download(String url, final String path, final DownloadCallback callback) {
        TGADUtil.getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // A non-2xx status or a missing body reports failure before the file is opened.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    callback.onDownloadFailed();
                    return;
                }
                // contentLength is -1 when the size is unknown, and then no progress is reported.
                long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                // Any existing file at path is overwritten; closing the body stream also releases
                // the response.
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(path)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        if (total > 0) {
                            // Percent as a float: 4096 of 16384 bytes gives 25.0.
                            callback.onDownloading(done * 100f / total);
                        }
                    }
                } catch (IOException e) {
                    callback.onDownloadFailed();
                    return;
                }
                callback.onDownloadSuccess();
            }
        });
    }

    public interface DownloadCallback {
        void onDownloading(float progress);

        void onDownloadSuccess();

        void onDownloadFailed();
    }
}
