package com.evlerio.login;

import android.graphics.Bitmap;

/**
 * 发送验证码的回调。
 */
public interface SendPhoneTicketCallback {
    /**
     * 需要输入验证码。
     *
     * @param bitmap     图形验证码。
     * @param ticket     验证码会话信息。
     */
    void onNeedCaptchaCode(Bitmap bitmap, String ticket);
}
