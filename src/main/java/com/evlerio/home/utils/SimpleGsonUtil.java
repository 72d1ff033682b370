/*
 * Converts objects to and from JSON through two shared Gson instances built once in the static
 * block. Both use the same custom adapters for int, long, double, float and String; one escapes
 * HTML-sensitive characters and the other writes them as-is. Serialization retries once on a
 * ConcurrentModificationException and otherwise yields null. Each parse goes through
 * fromJsonWrapper, which logs the failure and rethrows it, except fromJsonNoException, which
 * returns null instead. A separate helper reads an int from a JSON object string using org.json
 * rather than Gson.
 */
package com.evlerio.home.utils;

import android.text.TextUtils;

import com.evlerio.core.utils.LogUtil;
import com.evlerio.home.utils.gson.DoubleTypeAdapter;
import com.evlerio.home.utils.gson.FloatTypeAdapter;
import com.evlerio.home.utils.gson.IntegerTypeAdapter;
import com.evlerio.home.utils.gson.LongTypeAdapter;
import com.evlerio.home.utils.gson.StringTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.Type;
import java.util.ConcurrentModificationException;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleGsonUtil {

    private final static String TAG = "SimpleGsonUtil";

    //gson解析不转义=、&、<、>、'

    private static Gson sGson;
    /**
     * Gson escapes characters such as < > & = ' by default; this second instance keeps them
     * literal in its output.
     */
    private static Gson sDisableHtmlGson;

    static {
        //初始化Gson
        IntegerTypeAdapter integerTypeAdapter = new IntegerTypeAdapter();
        DoubleTypeAdapter doubleTypeAdapter = new DoubleTypeAdapter();
        LongTypeAdapter longTypeAdapter = new LongTypeAdapter();
        FloatTypeAdapter floatTypeAdapter = new FloatTypeAdapter();
        StringTypeAdapter stringTypeAdapter = new StringTypeAdapter();

        // One adapter object is registered for both the boxed and the primitive type, so Integer
        // fields and int fields are parsed the same way.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Integer.class, integerTypeAdapter)
                .registerTypeAdapter(Integer.TYPE, integerTypeAdapter)
                .registerTypeAdapter(Long.class, longTypeAdapter)
                .registerTypeAdapter(Long.TYPE, longTypeAdapter)
                .registerTypeAdapter(Double.class, doubleTypeAdapter)
                .registerTypeAdapter(Double.TYPE, doubleTypeAdapter)
                .registerTypeAdapter(Float.class, floatTypeAdapter)
                .registerTypeAdapter(Float.TYPE, floatTypeAdapter)
                .registerTypeAdapter(String.class, stringTypeAdapter);

        sGson = gsonBuilder.create();
        // Order matters: disableHtmlEscaping changes this same builder, so sGson has to be created
        // first to keep its escaping.
        sDisableHtmlGson = gsonBuilder.disableHtmlEscaping().create();
    }

    private SimpleGsonUtil() {

    }

    public static String toJson(Object source) {
        return toJsonExactly(source, sGson);
    }

    public static String toJsonDisableHtml(Object source) {
        return toJsonExactly(source, sDisableHtmlGson);
    }

    /**
     * Only ConcurrentModificationException, thrown when a collection inside source changes while
     * Gson iterates it, gets one retry. A failure of any kind on the retry is logged and null is
     * returned. Other exceptions from the first attempt reach the caller.
     */
    private static String toJsonExactly(Object source, Gson gson) {
        String json = null;

        if (gson != null) {
            try {
                json = gson.toJson(source);

            } catch (ConcurrentModificationException cme) {
                if (LogUtil.enable()) {
                    LogUtil.d(TAG, cme.toString());
                }

                try {
                    json = gson.toJson(source);
                } catch (Exception e) {
                    if (LogUtil.enable()) {
                        LogUtil.d(TAG, e.toString());
                    }
                }
            }
        }

        return json;
    }

    /**
     * A parse failure is logged by fromJsonWrapper and then rethrown unchanged.
     */
    public static <T> T fromJson(String jsonUrl, Class<T> classOfT) throws JsonSyntaxException {
        T result = null;
        if(sGson != null) {
            result = fromJsonWrapper(sGson, jsonUrl, classOfT);
        }
        return result;
    }

    public static <T> T fromJson(JsonReader jsonReader, Class<T> classOfT) throws JsonSyntaxException {
        T result = null;
        if(sGson != null) {
            result = fromJsonWrapper(sGson, jsonReader, classOfT);
        }
        return result;
    }

    /**
     * 不会抛异常,解析失败返回null
     */
    public static <T> T fromJsonNoException(String jsonUrl, Class<T> classOfT) {
        // Anything the wrapper rethrows is caught here, and its stack trace is printed.
        T result = null;
        try {
            if(sGson != null) {
                result = fromJsonWrapper(sGson, jsonUrl, classOfT);
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return result;
    }

    public static <T> T fromJson(String jsonUrl, Type typeOfT) throws JsonSyntaxException {
        T result = null;
        if(sGson != null) {
            result = fromJsonWrapper(sGson, jsonUrl, typeOfT);
        }

        return result;
    }

    /**
     * Declares no exception, but a parse failure is still rethrown from the wrapper.
     */
    public static <T> T fromJsonDisableHtml(String jsonUrl, Type typeOfT) {
        T result = null;
        if(sDisableHtmlGson != null) {
            result = fromJsonWrapper(sDisableHtmlGson, jsonUrl, typeOfT);
        }
        return result;
    }



    /**
     * Returns the int of the first key in names that exists in the object. For {"b":"x","a":3},
     * names ("a","b") gives 3, but ("b","a") gives defaultValue because "x" cannot be read as an
     * int.
     */
    public static  int loopIntValueFromJsonStr(String jsonStr, int defaultValue, String... names) {
        int value = defaultValue;
        // The brace check rejects leading or trailing whitespace, so " {...}" returns defaultValue
        // without parsing.
        if (!TextUtils.isEmpty(jsonStr) && names.length > 0 && jsonStr.startsWith("{") && jsonStr.endsWith("}")){
            try {
                JSONObject json = new JSONObject(jsonStr);
                for (String name : names){
                    if (json.has(name)){
                        value = json.optInt(name, defaultValue);
                        break;
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is logged and defaultValue is returned.
                LogUtil.printStackTrace(e);
            }
        }
        return value;
    }

    private static <T> T fromJsonWrapper(Gson gson, String json, Type typeOfT) {
        try {
            return gson.fromJson(json, typeOfT);
        } catch(Exception e) {
            trackError(e);
            // The catch variable is effectively final and gson.fromJson throws only unchecked
            // exceptions, so it can be rethrown without a throws clause.
            throw e;
        }
    }

    private static <T> T fromJsonWrapper(Gson gson, String json, Class<T> classOfT) {
        try {
            return gson.fromJson(json, classOfT);
        } catch(Exception e) {
            trackError(e);
            throw e;
        }
    }

    private static <T> T fromJsonWrapper(Gson gson, JsonReader jsonReader, Class<T> classOfT) {
        try {
            return gson.fromJson(jsonReader, classOfT);
        } catch(Exception e) {
            trackError(e);
            throw e;
        }
    }

    /**
     * Logs only when LogUtil.enable() is true; otherwise the error is silent before it is
     * rethrown.
     */
    private static void trackError(Throwable e) {
        if (LogUtil.enable()) {
            LogUtil.e(TAG, "-->trackError(): ", e);
        }
    }

}
