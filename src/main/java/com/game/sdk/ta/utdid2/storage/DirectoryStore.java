/*
 * Keeps key-value stores as files in one folder: getStore maps a name to a file, and each
 * FileStore reads the whole file into a map when it is built and answers reads from that map.
 * Changes are staged in a FileEditor and reach the map only after commit has written the whole
 * merged map back to the file. The file holds a count, then for each entry a UTF key, a type byte
 * and the value. Two stores built for the same name hold separate maps, so one does not see the
 * other's commits.
 */
package com.game.sdk.ta.utdid2.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A folder of stores, each kept as one file that holds its values with their types.
 */
public class DirectoryStore {
    private final File dir;

    public DirectoryStore(String dirPath) {
        this.dir = new File(dirPath);
    }

    /**
     * Each call builds a new FileStore, which reads the file afresh.
     */
    public Store getStore(String name, int mode) {
        return new FileStore(new File(dir, name));
    }

    private static class FileStore implements Store {
        /**
         * Tag bytes written ahead of each value; read treats any tag other than the first four as
         * a boolean.
         */
        private static final byte STRING = 0, INT = 1, LONG = 2, FLOAT = 3, BOOLEAN = 4;
        private final File file;
        private final Map<String, Object> values;

        FileStore(File file) {
            this.file = file;
            this.values = read(file);
        }

        /**
         * A missing file gives an empty map. Any IOException, a truncated file included, clears
         * what was read, so a damaged file yields an empty store rather than a partial one.
         */
        private static Map<String, Object> read(File file) {
            Map<String, Object> map = new HashMap<>();
            if (!file.exists()) {
                return map;
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    switch (in.readByte()) {
                        case STRING: map.put(key, in.readUTF()); break;
                        case INT: map.put(key, in.readInt()); break;
                        case LONG: map.put(key, in.readLong()); break;
                        case FLOAT: map.put(key, in.readFloat()); break;
                        default: map.put(key, in.readBoolean()); break;
                    }
                }
            } catch (IOException e) {
                map.clear();
            }
            return map;
        }

        private boolean write(Map<String, Object> map) {
            // Creates the folder on the first write; the parent is always the store's folder.
            file.getParentFile().mkdirs();
            // FileOutputStream truncates the file, so every commit rewrites all entries, not just
            // the changed ones.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeInt(map.size());
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    out.writeUTF(entry.getKey());
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        out.writeByte(STRING);
                        out.writeUTF((String) value);
                    } else if (value instanceof Integer) {
                        out.writeByte(INT);
                        out.writeInt((Integer) value);
                    } else if (value instanceof Long) {
                        out.writeByte(LONG);
                        out.writeLong((Long) value);
                    } else if (value instanceof Float) {
                        out.writeByte(FLOAT);
                        out.writeFloat((Float) value);
                    } else {
                        out.writeByte(BOOLEAN);
                        out.writeBoolean((Boolean) value);
                    }
                }
                // The stream is closed before the method returns, and a failure while closing also
                // lands in the catch and gives false.
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public Editor edit() {
            return new FileEditor();
        }

        @Override
        public Map<String, ?> getAll() {
            // Returns a copy, so callers cannot change the cached map.
            return new HashMap<>(values);
        }

        @Override
        public long getLong(String key, long defaultValue) {
            Object value = values.get(key);
            // The stored type must match exactly: after putInt("n", 5), getLong("n", 0) returns 0,
            // because the value is an Integer.
            return value instanceof Long ? (Long) value : defaultValue;
        }

        @Override
        public String getString(String key, String defaultValue) {
            Object value = values.get(key);
            return value instanceof String ? (String) value : defaultValue;
        }

        @Override
        public boolean isAvailable() {
            // True once the file exists, either from before or after a successful commit.
            return file.exists();
        }

        private class FileEditor implements Editor {
            private final Map<String, Object> puts = new HashMap<>();
            private final Set<String> removes = new HashSet<>();
            private boolean clear = false;

            /**
             * A null value, which only putString can pass, becomes a remove. A put also cancels a
             * pending remove of the same key, so puts and removes never hold the same key.
             */
            private Editor put(String key, Object value) {
                if (value == null) {
                    return remove(key);
                }
                synchronized (this) {
                    removes.remove(key);
                    puts.put(key, value);
                }
                return this;
            }

            @Override
            public Editor clear() {
                // Makes commit start from an empty map instead of the current values; puts staged
                // in this editor still apply, so clear then put keeps only the put keys.
                clear = true;
                return this;
            }

            @Override
            public synchronized boolean commit() {
                // Order is base map, then removes, then puts.
                Map<String, Object> map = clear ? new HashMap<String, Object>() : new HashMap<>(values);
                for (String key : removes) {
                    map.remove(key);
                }
                map.putAll(puts);
                // Staged changes are dropped before the write, so a failed commit loses them and
                // leaves values unchanged.
                clear = false;
                removes.clear();
                puts.clear();
                if (!write(map)) {
                    return false;
                }
                // The cached map changes only after the write succeeded, so it matches the file.
                values.clear();
                values.putAll(map);
                return true;
            }

            @Override
            public Editor putBoolean(String key, boolean value) {
                return put(key, value);
            }

            @Override
            public Editor putFloat(String key, float value) {
                return put(key, value);
            }

            @Override
            public Editor putInt(String key, int value) {
                return put(key, value);
            }

            @Override
            public Editor putLong(String key, long value) {
                return put(key, value);
            }

            @Override
            public Editor putString(String key, String value) {
                return put(key, value);
            }

            @Override
            public synchronized Editor remove(String key) {
                puts.remove(key);
                removes.add(key);
                return this;
            }
        }
    }
}
