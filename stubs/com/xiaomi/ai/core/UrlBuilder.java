// Stand-in for the Xiaomi AI (XiaoAi speech) SDK: the service URLs, from the configuration ("logupload.url"); there is no service, so none is set by default.
package com.xiaomi.ai.core;

public class UrlBuilder {
    private final AivsConfig mConfig;

    public UrlBuilder(AivsConfig config) {
        mConfig = config;
    }

    public String getLogUploadUrl() {
        return mConfig.getString("logupload.url");
    }
}
