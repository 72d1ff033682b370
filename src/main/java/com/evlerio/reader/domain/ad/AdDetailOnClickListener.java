/*
 * Handles a click on an ad's detail area. The click must pass the scroll guard for the whole ad
 * view and the ad must have a landing page URL. Only then is the click tracked and counted, and
 * the supplied AdAction started.
 */
package com.evlerio.reader.domain.ad;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.ad.action.AdAction;

public class AdDetailOnClickListener implements View.OnClickListener {

    private final MimoAdInfo mAdInfo;
    private final View mAdView;
    private final AdCounter mAdCounter;
    private final AdAction mAdAction;

    public AdDetailOnClickListener(MimoAdInfo adInfo, View adView, @NonNull AdCounter adCounter, @NonNull AdAction action) {
        mAdInfo = adInfo;
        mAdCounter = adCounter;
        mAdView = adView;
        mAdAction = action;
    }

    @Override
    public void onClick(View v) {
        if (!AdUtil.checkClickable(mAdView)) { // 防止误点击
            return;
        }

        // Without a landing page URL the click is dropped before tracking, so it is neither
        // reported nor counted.
        if (TextUtils.isEmpty(mAdInfo.mLandingPageUrl)) {
            return;
        }

        MimoAdManager.get().trackClicked(mAdInfo);
        mAdCounter.increaseClickCount();

        mAdAction.start();
    }
}
