/*
 * Callbacks for rewarded video ads: the interstitial events plus video click and completion.
 */
package com.pelnotra.tgsdklib;

public interface TGADSDKListener {

    void preloadSuccess();

    void adIsLoading(double adProgress);

    void adWillShow();

    void videoDidClick();

    void adVideoCompleted();

    void adDidClosed();

    void adWillLoad();

    void adDidLoad();

    void dataError(String erro);

    void adError(String error);

    void webDidClick();
}
