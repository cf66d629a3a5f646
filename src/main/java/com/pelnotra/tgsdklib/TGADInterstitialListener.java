/*
 * Callbacks for an interstitial ad's preload, loading progress, show, click, close and error
 * events.
 */
package com.pelnotra.tgsdklib;

public interface TGADInterstitialListener {

    void preloadSuccess();

    void adIsLoading(double adProgress);

    void adWillShow();

    void webDidClick();

    void adDidClosed();

    void adWillLoad();

    void adDidLoad();

    void dataError(String erro);

    void adError(String error);
}
