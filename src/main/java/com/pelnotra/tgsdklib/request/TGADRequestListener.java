/*
 * Receives a preload outcome: the parsed JSON response, or an error message.
 */
package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

public interface TGADRequestListener {
    void onPreloadSuccess(JSONObject data);

    void onPreloadFailure(String error);
}
