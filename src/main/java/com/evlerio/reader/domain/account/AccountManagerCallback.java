/*
 * Callback for login outcomes: cancellation, a finished login, or a finished relogin carrying a
 * digest.
 */
package com.evlerio.reader.domain.account;

public interface AccountManagerCallback {

    /**
     * 取消登录
     */
    public void cancelAccountLogin();

    public void finishAccountLogin(String digest, String registerUrl, AccountDetail d);

    /**
     * 用户成功登录操作
     **/
    public void finishAccountRelogin(String digest);

}
