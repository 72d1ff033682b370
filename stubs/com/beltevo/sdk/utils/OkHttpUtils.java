// Stand-in for the comic SDK's HTTP helper. The stand-in sends nothing (its only user reports page views to an
// outside counter): each request is answered onFailed(-1, ...) from a worker thread.
package com.beltevo.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class OkHttpUtils {

    public interface DataCallBack {
        void onFailed(int code, String message);

        void onSuccess(String response);
    }

    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private String mUrl;
    private boolean mPost;

    private OkHttpUtils() {
    }

    public static OkHttpUtils getInstance() {
        return new OkHttpUtils();
    }

    public OkHttpUtils addHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public OkHttpUtils add(String name, String value) {
        mParams.put(name, value);
        return this;
    }

    public OkHttpUtils url(String url) {
        mUrl = url;
        return this;
    }

    public OkHttpUtils get(boolean cache) {
        mPost = false;
        return this;
    }

    public void setCallBack(final DataCallBack callBack) {
        if (callBack == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                callBack.onFailed(-1, "not sent: " + (mPost ? "POST " : "GET ") + mUrl);
            }
        }, "okhttp-utils").start();
    }
}
