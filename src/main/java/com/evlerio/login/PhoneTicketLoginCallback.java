package com.evlerio.login;

/**
 * 验证码注册/登陆事件回调。
 */
public interface PhoneTicketLoginCallback {
    /**
     * 需要通知。
     *
     * @param phoneNum 手机号码。
     * @param token    服务器token。
     */
    void onNeedNotification(String phoneNum, String token);

    /**
     * 手机号码有问题。
     */
    void onPhoneNumInvalid();

    /**
     * 验证码或token无效。
     */
    void onTicketOrTokenInvalid();
}
