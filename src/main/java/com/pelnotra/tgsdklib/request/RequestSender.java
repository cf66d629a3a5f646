package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

public interface RequestSender {
    void preconnect(String url);
    void postRequest(String url, JSONObject postParams, TGADRequestListener listener);
}
