/*
 * A single-method hook that hands a WeChat SDK BaseResp response on to payment code.
 */
package com.evlerio.reader.domain.payment;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface WxPayCallback {
    void onResponse(BaseResp resp);
}
