/*
 * Lists the three server environments and maps each one to its host from Constant and to a Chinese
 * display label.
 */
package com.evlerio.home.utils;

/**
 * 测试环境，接入点类型
 */
public enum ServerUriConfig {
    ONLINE, //线上环境
    PUBLIC_TEST, //公网测试
    TEST_HOST; //内网测试

    public String getBaseUri() {
        // The online host is the fallback for any constant without a case below; every current
        // constant has one.
        String result = Constant.ONLINE_HOST;
        switch (this) {
            case ONLINE:
                result = Constant.ONLINE_HOST;
                break;
            case PUBLIC_TEST:
                result = Constant.PUBLIC_TEST_HOST;
                break;
            case TEST_HOST:
                result = Constant.PRIVATE_TEST_HOST;
                break;
        }
        return result;
    }

    public String getName() {
        // Same fallback pattern as getBaseUri, using the online label.
        String result = "线上环境";
        switch (this) {
            case ONLINE:
                result = "线上环境";
                break;
            case PUBLIC_TEST:
                result = "线上测试";
                break;
            case TEST_HOST:
                result = "内网测试";
                break;
        }
        return result;
    }
}
