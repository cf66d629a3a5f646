/*
 * Parses one JSON value from the text with org.json and wraps it in a Value. On a syntax error it
 * prints the stack trace and wraps null, so toJSONObject then gives null.
 */
package com.pelnotra.tgsdklib.core.json;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {
    private final String text;

    public JsonParser(String text) {
        this.text = text;
    }

    public Value parse() {
        try {
            // nextValue reads the first value only; an array or a plain string is kept, but
            // toJSONObject returns null for it.
            return new Value(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            e.printStackTrace();
            return new Value(null);
        }
    }

    public static class Value {
        private final Object value;

        Value(Object value) {
            this.value = value;
        }

        /**
         * @return the parsed object, or null when the text was not a JSON object
         */
        public JSONObject toJSONObject() {
            return value instanceof JSONObject ? (JSONObject) value : null;
        }
    }
}
