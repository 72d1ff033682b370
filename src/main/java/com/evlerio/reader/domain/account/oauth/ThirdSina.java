package com.evlerio.reader.domain.account.oauth;

import android.app.Activity;

/**
 * The weibo service.
 */
public class ThirdSina extends ThirdOAuth {
    public ThirdSina(Activity activity) {
        super(activity, "weibo");
    }
}
