/*
 * Keeps one key/value set in two copies: app-private SharedPreferences and a Store in a directory
 * on external storage, reached through DirectoryStore. The constructor compares a timestamp from
 * each copy and copies the whole map of the winning side over the other, then may stamp "t2" on
 * both. putString and remove stage edits in both editors, which prepareEditors creates lazily and
 * keeps across commits. Nothing persists until commit writes both editors and reopens the stores.
 * getString reads the local copy first and falls back to the external one.
 */
package com.game.sdk.ta.utdid2.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.game.sdk.ta.utdid2.crypto.StringUtils;

import java.io.File;
import java.util.Map;

public class DualStorePreferences {
    private String externalName;
    private String fileName;
    private boolean primaryFlag;
    private SharedPreferences localPrefs;

    private SharedPreferences.Editor localEditor;
    /**
     * Set once in the constructor from the storage state and never updated later, though commit
     * re-reads the state itself.
     */
    private boolean externalReadable;
    private boolean externalWritable;
    private Store externalStore;
    private Store.Editor externalEditor;
    private Context mContext;
    private DirectoryStore directoryStore;
    /**
     * Chooses the sync rule: false compares and stamps the "t" key, true compares the "t2" key and
     * never writes "t".
     */
    private boolean useSecondTimestamp;

    public DualStorePreferences(Context context, String externalName, String fileName, boolean primaryFlag, boolean useSecondTimestamp) {

        this.fileName = "";
        this.externalName = "";
        this.primaryFlag = false;
        this.localPrefs = null;
        this.externalReadable = false;
        this.externalWritable = false;
        this.externalStore = null;
        this.localEditor = null;
        this.externalEditor = null;
        this.mContext = null;
        this.directoryStore = null;
        this.useSecondTimestamp = false;
        // Stays 0 when no context is given, which also leaves localPrefs null.
        long localTime = 0;
        this.primaryFlag = primaryFlag;
        this.useSecondTimestamp = useSecondTimestamp;
        this.fileName = fileName;
        this.externalName = externalName;
        this.mContext = context;
        if (this.mContext != null) {
            this.localPrefs = this.mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            localTime = this.localPrefs.getLong("t", 0);
        }
        String state = null;
        // The call may throw; state then stays null and is treated below like an unmounted volume.
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Mounted means read and write, mounted read-only means read only, and any other or empty
        // state means neither.
        if (StringUtils.isEmpty(state)) {
            this.externalWritable = false;
            this.externalReadable = false;
        } else if (state.equals(Environment.MEDIA_MOUNTED)) {
            this.externalWritable = true;
            this.externalReadable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            this.externalReadable = true;
            this.externalWritable = false;
        } else {
            this.externalWritable = false;
            this.externalReadable = false;
        }

        // Sync the local and external copies based on their timestamps
        long externalTime = 0;
        // Needs readable or writable storage, a context and a non-empty directory name; otherwise
        // externalStore stays null and only the local copy is used.
        if ((this.externalReadable || this.externalWritable) && this.mContext != null && !StringUtils.isEmpty(externalName)) {
            this.directoryStore = openExternal(externalName);
            if (this.directoryStore != null) {
                try {
                    this.externalStore = this.directoryStore.getStore(fileName, 0);
                    externalTime = this.externalStore.getLong("t", 0);
                    // In "t" mode the newer copy wins and a tie goes to local. Example: local
                    // t=100 and external t=200 copies the external map over the local one,
                    // replacing all its keys.
                    if (!useSecondTimestamp) {
                        if (localTime > externalTime) {
                            copyPrefsToStore(this.localPrefs, this.externalStore);
                            // The store is fetched again from the directory after the copy, as the
                            // prefs object is on the branches that write locally.
                            this.externalStore = this.directoryStore.getStore(fileName, 0);
                        } else if (localTime < externalTime) {
                            copyStoreToPrefs(this.externalStore, this.localPrefs);
                            this.localPrefs = this.mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                        } else if (localTime == externalTime) {
                            copyPrefsToStore(this.localPrefs, this.externalStore);
                            this.externalStore = this.directoryStore.getStore(fileName, 0);
                        }
                    } else {
                        // In "t2" mode the rule flips: the smaller non-zero stamp wins, and a copy
                        // with no stamp loses to one that has a stamp. Example: local t2=100 and
                        // external t2=200 copies local over external. The copy methods carry "t2"
                        // along and this mode stamps only when both stamps are 0, so the earliest
                        // stamp survives.
                        localTime = this.localPrefs.getLong("t2", 0);
                        externalTime = this.externalStore.getLong("t2", 0);
                        if (localTime < externalTime && localTime > 0) {
                            copyPrefsToStore(this.localPrefs, this.externalStore);
                            this.externalStore = this.directoryStore.getStore(fileName, 0);
                        } else if (localTime > externalTime && externalTime > 0) {
                            copyStoreToPrefs(this.externalStore, this.localPrefs);
                            this.localPrefs = this.mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                        } else if (localTime == 0 && externalTime > 0) {
                            copyStoreToPrefs(this.externalStore, this.localPrefs);
                            this.localPrefs = this.mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                        } else if (externalTime == 0 && localTime > 0) {
                            copyPrefsToStore(this.localPrefs, this.externalStore);
                            this.externalStore = this.directoryStore.getStore(fileName, 0);
                        } else if (localTime == externalTime) {
                            copyPrefsToStore(this.localPrefs, this.externalStore);
                            this.externalStore = this.directoryStore.getStore(fileName, 0);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // Equal non-zero stamps mean the copies already agree, so no new "t2" is written. In "t"
        // mode these are the "t" values; in "t2" mode they are the "t2" values read above.
        if (localTime == externalTime && (localTime != 0 || externalTime != 0)) {
            return;
        }
        // Stamp both copies with the current time under "t2"
        long proxyTimeMillis = System.currentTimeMillis();
        // In "t" mode, "t2" is rewritten on every construction that gets past the return above. In
        // "t2" mode it is written only when neither copy had one, as on a first run where both
        // read 0.
        if (!this.useSecondTimestamp || (this.useSecondTimestamp && localTime == 0 && externalTime == 0)) {


            // localPrefs is null when the constructor got no context.
            if(this.localPrefs!=null){

                SharedPreferences.Editor edit = this.localPrefs.edit();
                edit.putLong("t2", proxyTimeMillis);
                edit.commit();

            }

            try {
                if (this.externalStore != null) {
                    Store.Editor storeEdit = this.externalStore.edit();
                    storeEdit.putLong("t2", proxyTimeMillis);
                    storeEdit.commit();
                }

            } catch (Exception e) {
            }
        }

    }


    /**
     * Also stores the result in directoryStore, so commit can later reuse it.
     */
    private DirectoryStore openExternal(String name) {
        File directory = ensureDirectory(name);
        if (directory != null) {
            this.directoryStore = new DirectoryStore(directory.getAbsolutePath());
            return this.directoryStore;
        }
        return null;
    }

    /**
     * Builds the path as external root, separator, then name. The mkdirs result is not checked, so
     * the returned File may not exist. Returns null only when the external root is null.
     */
    private File ensureDirectory(String name) {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null) {
            File file = new File(String.format("%s%s%s", externalStorageDirectory.getAbsolutePath(), File.separator, name));
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        }
        return null;
    }

    /**
     * Replaces the store's content with a full copy of the prefs: clear runs first, so keys absent
     * locally are removed. Only String, Integer, Long, Float and Boolean values are copied; any
     * other type, such as a string set, is dropped.
     */
    private void copyPrefsToStore(SharedPreferences sharedPreferences, Store store) {
        if (sharedPreferences != null && store != null) {
            Store.Editor edit = store.edit();
            if (edit != null) {
                edit.clear();
                for (Map.Entry<String, ?> next : sharedPreferences.getAll().entrySet()) {
                    String key = next.getKey();
                    Object value = next.getValue();
                    if (value instanceof String) {
                        edit.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        edit.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        edit.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        edit.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        edit.putBoolean(key, (Boolean) value);
                    }
                }
                // A failing commit is ignored and gives the caller no signal.
                try {
                    edit.commit();
                } catch (Exception e) {
                }
            }


        }
    }

    /**
     * Same clear-first and type rules as copyPrefsToStore, in the other direction. Here an
     * exception from commit is not caught and goes to the caller.
     */
    private void copyStoreToPrefs(Store store, SharedPreferences sharedPreferences) {
        if (store != null && sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.clear();
                for (Map.Entry<String, ?> next : store.getAll().entrySet()) {
                    String key = next.getKey();
                    Object value = next.getValue();
                    if (value instanceof String) {
                        edit.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        edit.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        edit.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        edit.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        edit.putBoolean(key, (Boolean) value);
                    }
                }
                edit.commit();
            }
        }
    }

    /**
     * Returns whether the external store reports itself available; when it does not, commit() runs
     * at once and flushes any staged edits. With no store it returns false and does nothing else.
     */
    private boolean syncExternal() {
        if (this.externalStore == null) {
            return false;
        }
        boolean isAvailable = this.externalStore.isAvailable();
        if (!isAvailable) {
            commit();
        }
        return isAvailable;
    }

    /**
     * Each editor is made once and then reused; the external one only if storage was writable at
     * construction. Because syncExternal may call commit, a put can flush edits staged earlier.
     */
    private void prepareEditors() {
        if (this.localEditor == null && this.localPrefs != null) {
            this.localEditor = this.localPrefs.edit();
        }
        if (this.externalWritable && this.externalEditor == null && this.externalStore != null) {
            this.externalEditor = this.externalStore.edit();
        }
        syncExternal();
    }

    /**
     * Null, empty and "t" keys are ignored, so callers cannot overwrite the sync stamp; "t2" has
     * no such guard. The value is only staged until commit.
     */
    public void putString(String key, String value) {
        if (!StringUtils.isEmpty(key) && !key.equals("t")) {
            prepareEditors();
            if (this.localEditor != null) {
                this.localEditor.putString(key, value);
            }
            if (this.externalEditor != null) {
                this.externalEditor.putString(key, value);
            }
        }
    }

    /**
     * Same key rules as putString; the removal is staged in both editors.
     */
    public void remove(String key) {
        if (!StringUtils.isEmpty(key) && !key.equals("t")) {
            prepareEditors();
            if (this.localEditor != null) {
                this.localEditor.remove(key);
            }
            if (this.externalEditor != null) {
                this.externalEditor.remove(key);
            }
        }
    }

    /**
     * Writes staged edits to both copies and returns false if any commit fails or throws. Example:
     * the local commit succeeds and the external commit throws, so the result is false.
     */
    public boolean commit() {
        boolean success = true;
        long proxyTimeMillis = System.currentTimeMillis();
        if (this.localEditor != null) {
            // Stamping "t" only on the local side makes local win the "t" comparison at the next
            // construction.
            if (!this.useSecondTimestamp && this.localPrefs != null) {
                this.localEditor.putLong("t", proxyTimeMillis);
            }
            if (!this.localEditor.commit()) {
                success = false;
            }
        }
        if (this.localPrefs!= null) {
            if (this.mContext != null) {
                this.localPrefs = this.mContext.getSharedPreferences(this.fileName, Context.MODE_PRIVATE);
            }
        }
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!StringUtils.isEmpty(state)) {
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                // Opens and seeds the store here if none exists yet, for example when storage was
                // not mounted at construction. In "t" mode local data is copied out; in "t2" mode
                // external data is copied in, which replaces the local content just committed.
                if (this.externalStore == null) {
                    DirectoryStore directory = openExternal(this.externalName);
                    if (directory != null) {
                        this.externalStore = directory.getStore(this.fileName, 0);
                        if (!this.useSecondTimestamp) {
                            copyPrefsToStore(this.localPrefs, this.externalStore);
                        } else {
                            copyStoreToPrefs(this.externalStore, this.localPrefs);
                        }
                        // Later puts then go to this new editor.
                        this.externalEditor = this.externalStore.edit();
                    }
                } else {
                    try {
                        // The editor is kept after committing, so later puts reuse it.
                        if (this.externalEditor != null && !this.externalEditor.commit()) {
                            success = false;
                        }
                    } catch (Exception e) {
                        success = false;
                    }
                }
            }
            // After a write, or when a store is already open on a read-only volume, the store is
            // fetched again from directoryStore.
            if (state.equals(Environment.MEDIA_MOUNTED) || (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && this.externalStore != null)) {
                try {
                    if (this.directoryStore != null) {
                        this.externalStore = this.directoryStore.getStore(this.fileName, 0);
                    }
                } catch (Exception e) {
                }
            }
        }
        return success;
    }

    /**
     * An empty local value counts as missing and falls back to the external copy. Example: local
     * "" and external "abc" returns "abc". With neither copy the result is "". The syncExternal
     * call may first flush staged edits.
     */
    public String getString(String key) {
        syncExternal();
        if (this.localPrefs != null) {
            String string = this.localPrefs.getString(key, "");
            if (!StringUtils.isEmpty(string)) {
                return string;
            }
        }
        if (this.externalStore != null) {
            return this.externalStore.getString(key, "");
        }
        return "";
    }
}
