/*
 * Downloads a file to a path built from an activity and a file name, and reports start, progress
 * and outcome to a TGADDownloadListener. download resolves the path with TGADUtil, deletes any
 * file already there, then hands the transfer to DownloadUtil and forwards its callbacks. Most
 * listener calls are posted through TGADSDK's runAtUIThread. Failure code 3 means an empty file
 * name, a collected activity or an error outside setup. Code 2 means a failed transfer or an
 * exception during setup. Success is reported 800 ms after DownloadUtil signals it.
 */
package com.pelnotra.tgsdklib.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.DownloadUtil;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class TGADDownloader {
    private static int initialState = 1;

    /**
     * Held weakly so the downloader does not keep the activity alive; if it is gone when download
     * runs, failure code 3 is reported.
     */
    private final WeakReference<Activity> activityRef;
    private TGADDownloadListener listener;
    /**
     * Bound to the main looper and used only to delay the success callback.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static int downloadCount = 0;

    public TGADDownloader(Activity activity, TGADDownloadListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    /**
     * Every listener call is guarded by a null check, so a null listener just receives nothing.
     */
    public void download(final String sourceUrl, final String fileName) {
        try {
            final Activity activity = activityRef.get();
            // A null or empty file name fails with code 3 at once, on the caller's thread rather
            // than through runAtUIThread.
            if (TextUtils.isEmpty(fileName)) {
                if (listener != null) {
                    listener.onDownloadFailure(3);
                }
            } else {
                if (activity != null) {
                    try {
                        final String path = TGADUtil.getAbsoluteDownloadPath(activity, fileName);
                        File file = new File(path);
                        // Any existing file at the target path is deleted first; the result of
                        // delete is ignored.
                        if (file.exists()) {
                            file.delete();
                        }
                        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.willDownload();
                                }
                            }
                        });
                        // Progress is forwarded on whatever thread DownloadUtil calls from, with
                        // the float widened to double; only the other callbacks go through
                        // runAtUIThread.
                        DownloadUtil.get().download(sourceUrl, path, new DownloadUtil.DownloadCallback() {

                            @Override
                            public void onDownloading(float progress) {
                                if (listener != null) {
                                    listener.onDownloading(progress);
                                }
                            }

                            @Override
                            public void onDownloadSuccess() {
                                // Moves to the UI thread, then waits another 800 ms on the main
                                // handler before passing the resolved path to the listener.
                                TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // report success after a short delay
                                        mainHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onDownloadSuccess(path);
                                                }
                                            }
                                        }, 800);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadFailed() {
                                // A failed transfer reported by DownloadUtil maps to code 2.
                                TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onDownloadFailure(2);
                                        }
                                    }
                                });
                            }
                        });
                    } catch (SecurityException e) {
                        // A SecurityException, for example from resolving or deleting the file, is
                        // reported like a failed transfer, with code 2.
                        e.printStackTrace();
                        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) listener.onDownloadFailure(2);
                            }
                        });
                    } catch (Exception e) {
                        // Any other exception while preparing or starting the download also maps
                        // to code 2.
                        e.printStackTrace();
                        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) listener.onDownloadFailure(2);
                            }
                        });
                    }
                } else {
                    // The activity was collected before download ran, so no path can be built;
                    // code 3 is reported.
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) listener.onDownloadFailure(3);
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Catches errors outside the inner try and reports them with code 3.
            e.printStackTrace();
            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) listener.onDownloadFailure(3);
                }
            });
        }

    }

}
