package com.evlerio.reader.domain.ad;

import android.text.TextUtils;

import com.evlerio.core.sys.NamedValue;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.webservices.HttpRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Assembles the form-encoded POST asking the ad host for ads of one slot (upId): the slot, how many ads,
 * the protocol version and the client context (device, locale, extra info such as the book being read).
 */
public class MimoRequestBuilder {
    private String mUrl;
    private String mUpId;
    private String mVersion;
    private int mAdCount = 1;
    private Map<String, String> mExtraInfo;

    public MimoRequestBuilder url(String url) {
        mUrl = url;
        return this;
    }

    public MimoRequestBuilder upId(String upId) {
        mUpId = upId;
        return this;
    }

    public MimoRequestBuilder version(String version) {
        mVersion = version;
        return this;
    }

    public MimoRequestBuilder adCount(int adCount) {
        mAdCount = adCount;
        return this;
    }

    public MimoRequestBuilder extraInfo(Map<String, String> extraInfo) {
        mExtraInfo = extraInfo;
        return this;
    }

    /**
     * Null when the url, slot or version is missing, or when assembling fails.
     */
    public HttpRequest build() {
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mUpId) || TextUtils.isEmpty(mVersion)) {
            return null;
        }
        try {
            JSONObject context = new JSONObject();
            context.put("deviceId", ReaderEnv.get().getDeviceId());
            context.put("locale", Locale.getDefault().toString());
            if (mExtraInfo != null) {
                for (Map.Entry<String, String> entry : mExtraInfo.entrySet()) {
                    context.put(entry.getKey(), entry.getValue());
                }
            }
            List<NamedValue<String>> params = new ArrayList<>();
            params.add(new NamedValue<>("upId", mUpId));
            params.add(new NamedValue<>("adCount", String.valueOf(Math.max(1, mAdCount))));
            params.add(new NamedValue<>("v", mVersion));
            params.add(new NamedValue<>("clientInfo", context.toString()));
            return new HttpRequest.Builder().url(mUrl).method("POST").body(params).build();
        } catch (Throwable t) {
            return null;
        }
    }
}
