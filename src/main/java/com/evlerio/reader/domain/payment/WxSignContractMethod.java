/*
 * Opens a contract-signing URL in WeChat's in-app webview by sending an OpenWebview request
 * through an IWXAPI.
 */
package com.evlerio.reader.domain.payment;

import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WxSignContractMethod {
    private final String mUrl;
    public WxSignContractMethod(String contractUrl){
        mUrl = contractUrl;
    }

    public void sign(){
        String url = mUrl;
        OpenWebview.Req answer = new OpenWebview.Req();
        answer.url = url;
        // A new IWXAPI is built on every sign call rather than cached, with the privacy manager
        // passed to the factory.
        IWXAPI wxapi = new WeixinFactory().build(PrivacyManager.get()).createWxApi(0);
        wxapi.sendReq(answer);
    }
}
