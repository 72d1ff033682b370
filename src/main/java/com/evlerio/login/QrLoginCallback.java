package com.evlerio.login;

import android.graphics.Bitmap;

/**
 * 二维码登陆事件回调。
 */
public interface QrLoginCallback {
    /**
     * 二维码已经扫描。
     */
    void onQRCodeScanned();

    /**
     * 二维码已经过期。
     */
    void onQRCodeTimeout();

    /**
     * 获得了二维码图片。
     *
     * @param bitmapData 二维码图片。
     */
    void onReceiveQRCode(Bitmap bitmapData);

    /**
     * 请求二维码时出错。
     *
     * @param message 错误信息。
     */
    void onReceiveQRCodeError(String message);
}
