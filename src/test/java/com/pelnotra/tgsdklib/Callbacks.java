/*
 * Test listener for all three SDK listener interfaces: each callback appends its name to one list,
 * with a colon and the message for the error callbacks, so tests can check order and counts. add,
 * calls and has are synchronized on the instance, so callbacks from other threads and reads by the
 * test do not interleave.
 */
package com.pelnotra.tgsdklib;

import java.util.ArrayList;
import java.util.List;

/** Records the SDK's callbacks by name, with their argument where they have one. */
public class Callbacks implements TGADSDKListener, TGADInterstitialListener, TGADBannerListener {
    private final List<String> calls = new ArrayList<>();

    private synchronized void add(String call) {
        calls.add(call);
    }

    public synchronized List<String> calls() {
        // Returns a copy, so a test can index the snapshot while more callbacks arrive.
        return new ArrayList<>(calls);
    }

    public synchronized boolean has(String call) {
        return calls.contains(call);
    }

    public void preloadSuccess() { add("preloadSuccess"); }
    /**
     * The progress value is dropped; only that the call happened is kept.
     */
    public void adIsLoading(double adProgress) { add("adIsLoading"); }
    public void adWillShow() { add("adWillShow"); }
    public void videoDidClick() { add("videoDidClick"); }
    public void adVideoCompleted() { add("adVideoCompleted"); }
    public void adDidClosed() { add("adDidClosed"); }
    public void adWillLoad() { add("adWillLoad"); }
    public void adDidLoad() { add("adDidLoad"); }
    public void dataError(String error) { add("dataError:" + error); }
    public void adError(String error) { add("adError:" + error); }
    public void webDidClick() { add("webDidClick"); }
    public void onShow() { add("onShow"); }
    public void onClicked() { add("onClicked"); }
    public void onBannerLoadFailed(String error) { add("onBannerLoadFailed:" + error); }
    public void onClose() { add("onClose"); }
}
