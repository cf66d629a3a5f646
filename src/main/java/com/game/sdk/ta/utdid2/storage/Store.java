/*
 * Key/value contract shaped like SharedPreferences. Editor calls stage changes and return the
 * editor for chaining, and commit reports success. When isAvailable returns false,
 * DualStorePreferences commits at once.
 */
package com.game.sdk.ta.utdid2.storage;

import java.util.Map;

public interface Store {

    public interface Editor {
        Editor clear();

        boolean commit();

        Editor putBoolean(String key, boolean value);

        Editor putFloat(String key, float value);

        Editor putInt(String key, int value);

        Editor putLong(String key, long value);

        Editor putString(String key, String value);

        Editor remove(String key);
    }

    public interface OnChangeListener {
        void onChanged(Store store, String key);
    }

    Editor edit();

    Map<String, ?> getAll();

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    boolean isAvailable();
}
