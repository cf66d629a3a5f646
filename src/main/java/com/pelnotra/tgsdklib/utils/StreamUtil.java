/*
 * Reads an input stream fully into a string, and parses JSON text into an org.json object through
 * the library's own parser.
 */
package com.pelnotra.tgsdklib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import com.pelnotra.tgsdklib.core.json.JsonParser;

public class StreamUtil {

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
     * platform default charset. Returns an empty string if any read or close throws an
     * IOException.
     */
    public static String readStream(InputStream is) {
        String res = "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            res = bos.toString();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static JSONObject parseJson(String json) {
        JsonParser jsonParser = new JsonParser(json);
        return jsonParser.parse().toJSONObject();
    }
}
