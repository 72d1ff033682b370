package com.evlerio.reader.domain.account.oauth.weixin;

import com.evlerio.reader.PrivacyManager;

/**
 * Builds the WeChat handle; it works only once the user agreed to the privacy policy.
 */
public class WeixinFactory {
    public Weixin build(PrivacyManager privacyManager) {
        return new Weixin(privacyManager != null && privacyManager.isPrivacyAgreed());
    }
}
