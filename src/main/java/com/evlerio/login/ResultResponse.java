package com.evlerio.login;

import android.os.Bundle;

/**
 * Request outcome; ResultResponseAdapter.Proxy forwards each call across a ResultReceiver.
 */
public interface ResultResponse {
    /**
     * 请求结果失败。
     *
     * @param statusCode 状态码。
     * @param msg        状态信息。
     */
    void onFailure(int statusCode, String msg);

    /**
     * 请求结果成功。
     *
     * @param data 返回信息数据。
     */
    void onSuccess(Bundle data);
}
