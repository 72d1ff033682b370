package com.evlerio.login;

/**
 * 手机号查询回调。
 */
public interface QueryPhoneUserInfoCallback {
    /**
     * 可选择登陆或注册。
     *
     * @param phoneNum      手机号。
     * @param registerToken 后台返回的注册Token。
     */
    void onChooseLoginOrRegister(String phoneNum, String registerToken);

    /**
     * 可直接登陆，后台返回的token可用来登陆。
     *
     * @param phoneNum 手机号
     * @param token    后台返回的token。
     */
    void onLoginDirectly(String phoneNum, String token);

    /**
     * 需要注册。
     *
     * @param phoneNum 手机号。
     * @param ticket   后台返回的验证码会话信息。
     */
    void onRegister(String phoneNum, String ticket);
}
