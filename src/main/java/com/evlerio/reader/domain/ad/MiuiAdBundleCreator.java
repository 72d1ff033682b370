/*
 * Builds the Bundle passed to the ad SDK when a download starts. Each bundle begins from a base
 * that disables app launch and shows cancel. The ad's non-empty identity fields are then copied
 * under the SDK's keys, and the download type and auto-start are set.
 */
package com.evlerio.reader.domain.ad;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class MiuiAdBundleCreator {
    private final static String KEY_APP_ID = "appClientId";
    private final static String KEY_APP_CHANNEL = "apkChannel";
    private final static String KEY_APP_SIGN = "appSignature";
    private final static String KEY_NONCE = "nonce";
    private final static String KEY_REF = "ref";


    private final static String KEY_START_APP_FLAGS = "startAppFlags";
    private final static String KEY_ENABLE_CANCEL_FLAGS = "showCancelFlags";
    private final static String KEY_CARD_POSITION = "floatCardPosition";
    private final static String KEY_DOWNLOAD_TYPE = "marketDownloadType";
    private final static String KEY_AUTO_DOWNLOAD = "startDownload";

    /**
     * The base is filled once in the constructor and copied into a fresh Bundle on each call, so
     * values for one ad never carry into the next.
     */
    private final Bundle mBasicValue = new Bundle();

    public MiuiAdBundleCreator() {
        mBasicValue.putBoolean(KEY_START_APP_FLAGS, false);
        mBasicValue.putBoolean(KEY_ENABLE_CANCEL_FLAGS, true);
    }


    public Bundle fromAd(@NonNull MimoAdInfo adInfo) {
        Bundle value = new Bundle();
        value.putAll(mBasicValue);
        // Null or empty fields are left out rather than written as empty strings, so the key is
        // simply absent from the bundle.
        if (!TextUtils.isEmpty(adInfo.mClientId)) {
            value.putString(KEY_APP_ID, adInfo.mClientId);
        }
        if (!TextUtils.isEmpty(adInfo.mRef)) {
            value.putString(KEY_REF, adInfo.mRef);
        }
        if (!TextUtils.isEmpty(adInfo.mChannel)) {
            value.putString(KEY_APP_CHANNEL, adInfo.mChannel);
        }
        if (!TextUtils.isEmpty(adInfo.mSign)) {
            value.putString(KEY_APP_SIGN, adInfo.mSign);
        }
        if (!TextUtils.isEmpty(adInfo.mNonce)) {
            value.putString(KEY_NONCE, adInfo.mNonce);
        }

        value.putInt(KEY_DOWNLOAD_TYPE, 1);
        value.putBoolean(KEY_AUTO_DOWNLOAD, true);
        return value;
    }
}
