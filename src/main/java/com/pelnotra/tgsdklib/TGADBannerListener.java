/*
 * Callbacks reporting a banner's display, click, load failure and closing.
 */
package com.pelnotra.tgsdklib;

public interface TGADBannerListener {

    void onShow();

    void onClicked();

    void onBannerLoadFailed(String error);

    void onClose();
}
