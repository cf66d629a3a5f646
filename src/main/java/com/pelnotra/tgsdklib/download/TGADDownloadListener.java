/*
 * Callbacks for a download's start, progress, saved file path, or numeric failure code.
 */
package com.pelnotra.tgsdklib.download;

public interface TGADDownloadListener {
    void willDownload();

    void onDownloading(double pro);

    void onDownloadSuccess(String path);

    void onDownloadFailure(int code);
}
