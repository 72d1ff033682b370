package com.evlerio.reader.domain.account.oauth.weixin;

import android.app.Activity;

import com.evlerio.reader.domain.account.WxQRCodeService;
import com.evlerio.reader.domain.account.oauth.ThirdOAuth;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * WeChat as a third party: QR-code sign-in through the WeChat SDK (the code is shown here and
 * scanned with the phone), and sharing through Weixin.
 */
public class ThirdWeiXin extends ThirdOAuth {
    private IDiffDevOAuth mDiffDevOAuth;

    public ThirdWeiXin() {
        this(null, "weixin");
    }

    public ThirdWeiXin(Activity activity, String name) {
        super(activity, name);
    }

    /**
     * Requests the sign-in QR code with the signature the server issued; the SDK reports the code,
     * the scan and the result to the listener.
     */
    public boolean getQRCode(WxQRCodeService.QRCodeInfo info, OAuthListener listener) {
        if (mDiffDevOAuth == null) {
            mDiffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        }
        return mDiffDevOAuth.auth(Weixin.APP_ID, "snsapi_userinfo", info.nonce, info.timestamp, info.signature, listener);
    }

    public boolean cancelQRCodeLogin() {
        if (mDiffDevOAuth == null) {
            return false;
        }
        boolean stopped = mDiffDevOAuth.stopAuth();
        mDiffDevOAuth.removeAllListeners();
        return stopped;
    }
}
