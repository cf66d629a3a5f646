/*
 * Contract for a one-way request send and a JSON preload reported to a listener.
 */
package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

public interface RequestSender {
    void sendRequest(String request);
    void preloadRequest(String url, JSONObject request, TGADRequestListener listener);
}
