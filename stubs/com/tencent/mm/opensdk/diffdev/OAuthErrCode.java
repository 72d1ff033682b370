// Stand-in for the WeChat open SDK: how a QR sign-in ended.
package com.tencent.mm.opensdk.diffdev;

public enum OAuthErrCode {
    WechatAuth_Err_OK(0),
    WechatAuth_Err_NormalErr(-1),
    WechatAuth_Err_NetworkErr(-2),
    WechatAuth_Err_Timeout(-5);

    private final int mCode;

    OAuthErrCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
