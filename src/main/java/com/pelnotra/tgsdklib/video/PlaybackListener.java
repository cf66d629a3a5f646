/*
 * Callbacks a video player sends: progress, completion and error.
 */
package com.pelnotra.tgsdklib.video;

public interface PlaybackListener {
    void onCompleted();

    void onProgress(int progress, int total);

    void onError(String error);
}
