// Stand-in for the MMKV key-value store (com.tencent.mmkv): the library's native code cannot load
// on the JVM, so this keeps each store's values in a file under the app's files directory
// (files/mmkv/<id>), or in memory for the ashmem stores that are handed between processes.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final String DEFAULT_ID = "mmkv.default";
    private static final HashMap<String, MMKV> sStores = new HashMap<String, MMKV>();
    private static File sRootDir = null;

    private final String mId;
    private final File mFile;
    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

    private MMKV(String id, File file) {
        mId = id;
        mFile = file;
        load();
    }

    /**
     * Sets the directory the stores are kept in (files/mmkv of the app); returns it.
     */
    public static String initialize(Context context) {
        synchronized (sStores) {
            File root = new File(context.getFilesDir(), "mmkv");
            if (sRootDir == null || !sRootDir.equals(root)) {
                // A new app directory (a new app instance): the stores of the old one are left.
                sRootDir = root;
                sStores.clear();
            }
            sRootDir.mkdirs();
            return sRootDir.getAbsolutePath();
        }
    }

    public static String getRootDir() {
        synchronized (sStores) {
            return sRootDir == null ? null : sRootDir.getAbsolutePath();
        }
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID(DEFAULT_ID);
    }

    public static MMKV mmkvWithID(String id) {
        return mmkvWithID(id, SINGLE_PROCESS_MODE);
    }

    public static MMKV mmkvWithID(String id, int mode) {
        synchronized (sStores) {
            if (sRootDir == null) {
                throw new IllegalStateException("You should Call MMKV.initialize() first.");
            }
            MMKV store = sStores.get(id);
            if (store == null) {
                store = new MMKV(id, new File(sRootDir, id));
                sStores.put(id, store);
            }
            return store;
        }
    }

    /**
     * A store kept in memory only, to be handed to another process (see {@link ParcelableMMKV}).
     */
    public static MMKV mmkvWithAshmemID(Context context, String id, int size, int mode, String cryptKey) {
        synchronized (sStores) {
            MMKV store = sStores.get(id);
            if (store == null) {
                store = new MMKV(id, null);
                sStores.put(id, store);
            }
            return store;
        }
    }

    static MMKV findStore(String id) {
        synchronized (sStores) {
            return sStores.get(id);
        }
    }

    public String mmapID() {
        return mId;
    }

    // ---- encode / decode ----

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, float value) {
        return put(key, value);
    }

    public boolean encode(String key, double value) {
        return put(key, value);
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new HashSet<String>(value));
    }

    public boolean encode(String key, byte[] value) {
        return put(key, value == null ? null : value.clone());
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public long decodeLong(String key, long defaultValue) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).longValue() : defaultValue;
    }

    public float decodeFloat(String key) {
        return decodeFloat(key, 0f);
    }

    public float decodeFloat(String key, float defaultValue) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
    }

    public double decodeDouble(String key, double defaultValue) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        Object v = get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<String>((Set<String>) v) : defaultValue;
    }

    public byte[] decodeBytes(String key) {
        Object v = get(key);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    public boolean containsKey(String key) {
        return contains(key);
    }

    public void removeValueForKey(String key) {
        remove(key);
    }

    public String[] allKeys() {
        synchronized (mValues) {
            return mValues.keySet().toArray(new String[0]);
        }
    }

    public long count() {
        synchronized (mValues) {
            return mValues.size();
        }
    }

    public void clearAll() {
        clear();
    }

    // ---- SharedPreferences ----

    @Override
    public Map<String, ?> getAll() {
        synchronized (mValues) {
            return new HashMap<String, Object>(mValues);
        }
    }

    @Override
    public String getString(String key, String defValue) {
        return decodeString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return decodeStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return decodeInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return decodeLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return decodeFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return decodeBool(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        synchronized (mValues) {
            return mValues.containsKey(key);
        }
    }

    @Override
    public Editor edit() {
        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("MMKV does not support listening to changes");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("MMKV does not support listening to changes");
    }

    // ---- SharedPreferences.Editor (writes take effect at once) ----

    @Override
    public Editor putString(String key, String value) {
        encode(key, value);
        return this;
    }

    @Override
    public Editor putStringSet(String key, Set<String> values) {
        encode(key, values);
        return this;
    }

    @Override
    public Editor putInt(String key, int value) {
        encode(key, value);
        return this;
    }

    @Override
    public Editor putLong(String key, long value) {
        encode(key, value);
        return this;
    }

    @Override
    public Editor putFloat(String key, float value) {
        encode(key, value);
        return this;
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
        encode(key, value);
        return this;
    }

    @Override
    public Editor remove(String key) {
        synchronized (mValues) {
            if (mValues.remove(key) != null) {
                save();
            }
        }
        return this;
    }

    @Override
    public Editor clear() {
        synchronized (mValues) {
            mValues.clear();
            save();
        }
        return this;
    }

    @Override
    public boolean commit() {
        synchronized (mValues) {
            return save();
        }
    }

    @Override
    public void apply() {
        commit();
    }

    // ---- storage ----

    private Object get(String key) {
        synchronized (mValues) {
            return mValues.get(key);
        }
    }

    private boolean put(String key, Object value) {
        synchronized (mValues) {
            if (value == null) {
                mValues.remove(key);
            } else {
                mValues.put(key, value);
            }
            return save();
        }
    }

    private static final int T_BOOL = 1;
    private static final int T_INT = 2;
    private static final int T_LONG = 3;
    private static final int T_FLOAT = 4;
    private static final int T_DOUBLE = 5;
    private static final int T_STRING = 6;
    private static final int T_SET = 7;
    private static final int T_BYTES = 8;

    private void load() {
        if (mFile == null || !mFile.isFile()) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(mFile));
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                String key = in.readUTF();
                int type = in.readByte();
                Object value;
                switch (type) {
                    case T_BOOL:
                        value = in.readBoolean();
                        break;
                    case T_INT:
                        value = in.readInt();
                        break;
                    case T_LONG:
                        value = in.readLong();
                        break;
                    case T_FLOAT:
                        value = in.readFloat();
                        break;
                    case T_DOUBLE:
                        value = in.readDouble();
                        break;
                    case T_STRING:
                        value = readString(in);
                        break;
                    case T_SET: {
                        int n = in.readInt();
                        HashSet<String> set = new HashSet<String>();
                        for (int j = 0; j < n; ++j) {
                            set.add(readString(in));
                        }
                        value = set;
                        break;
                    }
                    case T_BYTES: {
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        value = bytes;
                        break;
                    }
                    default:
                        throw new IOException("bad value type " + type);
                }
                mValues.put(key, value);
            }
        } catch (IOException e) {
            // A damaged file leaves what could be read.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    private boolean save() {
        if (mFile == null) {
            return true;
        }
        File temp = new File(mFile.getPath() + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(temp));
            out.writeInt(mValues.size());
            for (Map.Entry<String, Object> e : mValues.entrySet()) {
                out.writeUTF(e.getKey());
                Object v = e.getValue();
                if (v instanceof Boolean) {
                    out.writeByte(T_BOOL);
                    out.writeBoolean((Boolean) v);
                } else if (v instanceof Integer) {
                    out.writeByte(T_INT);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(T_LONG);
                    out.writeLong((Long) v);
                } else if (v instanceof Float) {
                    out.writeByte(T_FLOAT);
                    out.writeFloat((Float) v);
                } else if (v instanceof Double) {
                    out.writeByte(T_DOUBLE);
                    out.writeDouble((Double) v);
                } else if (v instanceof String) {
                    out.writeByte(T_STRING);
                    writeString(out, (String) v);
                } else if (v instanceof Set) {
                    out.writeByte(T_SET);
                    Set<?> set = (Set<?>) v;
                    out.writeInt(set.size());
                    for (Object s : set) {
                        writeString(out, String.valueOf(s));
                    }
                } else {
                    byte[] bytes = (byte[]) v;
                    out.writeByte(T_BYTES);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
            }
            out.close();
            out = null;
            return temp.renameTo(mFile);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
            temp.delete();
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
