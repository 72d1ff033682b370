package com.evlerio.login;

import com.evlerio.reader.services.LoginAccountInfo;

/**
 * 重新登录回调接口。
 */
public interface ReloginListener {
    /**
     * 登陆失败回调。
     *
     * @param errorCode 错误码。
     * @param msg       错误信息。
     */
    void onLoginError(int errorCode, String msg);

    /**
     * 登录成功回调。
     *
     * @param info 登录成功信息。
     */
    void onLoginOk(LoginAccountInfo info);
}
