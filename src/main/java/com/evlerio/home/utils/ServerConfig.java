/*
 * Chooses the server host: release builds always get the online host, while debug builds read and
 * cycle the environment kept by DkHomeEnv.
 */
package com.evlerio.home.utils;

import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeEnv;

/**
 * 服务器地址配置
 */
public class ServerConfig {
    /**
     * Starts as ONLINE and changes only on debug builds, in getBaseUri or switchServerConfig, so
     * the isPrivateServer and isOnlineServer checks see the last value read or set.
     */
    static ServerUriConfig sConfig = ServerUriConfig.ONLINE;

    public static String getBaseUri() {
        if (!EInkUtils.isApkInDebug(DkHomeApp.get())) {
            return Constant.ONLINE_HOST;
        }
        sConfig = DkHomeEnv.get().getServerConfig();
        return sConfig.getBaseUri();
    }

    public static void switchServerConfig() {
        if (!EInkUtils.isApkInDebug(DkHomeApp.get())) {
            return;
        }
        // Steps to the next constant and wraps: from TEST_HOST, ordinal 2 + 1 = 3, and 3 % 3 = 0
        // gives ONLINE.
        int i = sConfig.ordinal() + 1;
        i = i % ServerUriConfig.values().length;
        sConfig = ServerUriConfig.values()[i];
        DkHomeEnv.get().setServerConfig(sConfig);
    }

    public static ServerUriConfig getConfig() {
        return sConfig;
    }

    public static boolean isPrivateServer() {
        return sConfig == ServerUriConfig.TEST_HOST;
    }

    public static boolean isOnlineServer() {
        return sConfig == ServerUriConfig.ONLINE;
    }

    public static String getPrivacyUrl() {
        return "file:///android_asset/web/privacy.html";
    }

    public static String getServiceAgreementUrl(){
        return "file:///android_asset/web/user.html";
    }
}
