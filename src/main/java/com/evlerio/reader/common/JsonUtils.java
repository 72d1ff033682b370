package com.evlerio.reader.common;

import com.evlerio.core.io.FileUtils;
import com.evlerio.core.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理JsonObject相关的方法
 */
public class JsonUtils {
    /**
     * 获取JObject中的JSONArray。当key中的json为 <code>null</code> 时，返回长度为0的JsonArray。
     *
     * @param json json串
     * @param key  json串中的key值
     * @return 若值为 <code>null</code> 返回长度为0的JSONArray
     * @throws JSONException json异常
     */
    public static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
        // get throws JSONException for a missing key. A present value that is not a JSONArray
        // fails the cast with ClassCastException, which optJsonArray turns into defaultValue.
        Object object = json.get(key);
        // An explicit JSON null yields a new empty array, not null.
        if (object != JSONObject.NULL) {
            return (JSONArray) object;
        } else {
            return new JSONArray();
        }
    }

    /**
     * 获取JObject中的JSONArray。当key中的json为 <code>null</code> 时，返回长度为0的JsonArray。
     * 注意，若发现异常，则返回 <code>defaultValue</code>。
     *
     * @param json         json串
     * @param key          json串中的key值
     * @param defaultValue 默认返回的数组
     * @return 若发生异常，返回 <code>defaultValue</code>
     */
    public static JSONArray optJsonArray(JSONObject json, String key, JSONArray defaultValue) {
        try {
            return getJsonArray(json, key);
        } catch (JSONException e) {
            return defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * 获取json串中的内容。若发生异常或json的值是 <code>null</code>，则返回空串。
     *
     * @param json json串
     * @param key  json串中key值
     * @return string值
     */
    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    /**
     * 获取json串中的内容。若发生异常或json的值是 <code>null</code>，则返回 <code>defaultValue</code>。
     *
     * @param json         json串
     * @param key          json串中key值
     * @param defaultValue 默认值
     * @return string值
     */
    public static String optString(JSONObject json, String key, String defaultValue) {
        // Any exception, including a missing key or a null json, gives defaultValue.
        try {
            Object object = json.get(key);
            if (object != JSONObject.NULL) {
                // Non-string values come back in string form, e.g. 12 becomes "12".
                return String.valueOf(object);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 将指定的文件解析为JSONObject。若解析失败，则返回<code>defaultValue</code>
     *
     * @param file         任一文件
     * @param defaultValue 解析失败时的默认值
     * @return 解析结果
     */
    public static JSONObject optJson(File file, JSONObject defaultValue) {
        if (file == null || !file.exists()) {
            return defaultValue;
        }

        FileInputStream stream = FileUtils.safeOpenInputFile(file);
        JSONObject result;

        if (stream == null) {
            result = defaultValue;
        } else {
            // The stream is closed here only when it was opened. Parse failures were already
            // turned into defaultValue by optJson.
            result = optJson(stream, defaultValue);
            StreamUtils.safeClose(stream);
        }

        return result;
    }

    /**
     * 将指定的输入流解析为JSONObject。若解析失败，则返回 <code>defaultValue</code>。
     *
     * @param stream       输入流
     * @param defaultValue 解析失败时的默认值
     * @return 解析结果
     */
    public static JSONObject optJson(InputStream stream, JSONObject defaultValue) {
        return optJson(stream, "UTF-8", defaultValue);
    }

    /**
     * 将指定的输入流解析为JSONObject。若解析失败，则返回 <code>defaultValue</code>。
     *
     * @param stream       输入流
     * @param encoding     编码格式
     * @param defaultValue 解析失败时的默认值
     * @return 解析结果
     */
    public static JSONObject optJson(InputStream stream, String encoding, JSONObject defaultValue) {
        // Any Throwable, including an unknown encoding or a parse error, gives defaultValue.
        try {
            // Reads the whole stream into memory, so it is left at its end. Closing it is the
            // caller's job.
            byte[] content = StreamUtils.saveAsBytes(stream);
            return new JSONObject(new String(content, encoding));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * 将指定json中的内容转换为字符串列表。
     *
     * @param json json串
     * @param key  json中key的值
     * @return 字符串列表
     */
    public static String[] optTexts(JSONObject json, String key) {
        // A missing key or a non-array value gives an empty array, not null.
        JSONArray texts = json.optJSONArray(key);
        if (texts == null) {
            return new String[0];
        }

        String[] converted = new String[texts.length()];
        for (int i = 0; i < texts.length(); i++) {
            // Each item becomes its string form, with "" wherever optString finds nothing.
            converted[i] = texts.optString(i, "");
        }
        return converted;
    }

    /**
     * 将一个字符串数组转化为JSONArray。
     *
     * @param texts 字符串数组
     * @return json数组
     */
    public static JSONArray toJsonArray(String[] texts) {
        JSONArray array = new JSONArray();
        // A null input gives an empty array. Null elements are put as they are.
        if (texts != null) {
            for (String text : texts) {
                array.put(text);
            }
        }
        return array;
    }

    /**
     * 深度复制JSONObject。若原始json为空，则返回 <code>null</code>。
     *
     * @param json 要拷贝的Json
     * @return 深度复制的json，若原json为 <code>null</code>，则为 <code>null</code>
     */
    public static JSONObject createDeepCopy(JSONObject json) {
        if (json == null) return null;

        JSONObject copy = new JSONObject();
        // A JSONException stops the copy, and the partial copy built so far is returned.
        try {
            JSONArray names = json.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    Object value = json.get(name);
                    if (value instanceof JSONObject) {
                        copy.put(name, createDeepCopy((JSONObject) value));
                    } else if (value instanceof JSONArray) {
                        copy.put(name, createDeepCopy((JSONArray) value));
                    } else {
                        // Values other than objects and arrays, such as strings, numbers and
                        // JSONObject.NULL, are put as the same references.
                        copy.put(name, value);
                    }
                }
            }
        } catch (JSONException e) {
        }

        return copy;
    }

    /**
     * 深度复制JSONArray。若原始json为空，则返回<code>null</code>。
     *
     * @param array 要拷贝的Json
     * @return 深度复制的JsonArray，若原有为<code>null</code>，则为<code>null</code>
     */
    public static JSONArray createDeepCopy(JSONArray array) {
        if (array == null) return null;

        JSONArray copy = new JSONArray();
        // A JSONException stops the copy, and the items copied so far are returned.
        try {
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    copy.put(createDeepCopy((JSONObject) item));
                } else if (item instanceof JSONArray) {
                    copy.put(createDeepCopy((JSONArray) item));
                } else {
                    copy.put(item);
                }
            }
        } catch (JSONException e) {
        }

        return copy;
    }
}
