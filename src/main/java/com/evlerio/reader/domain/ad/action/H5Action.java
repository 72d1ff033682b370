/*
 * Opens an H5 ad's target from a given activity, preferring its deep link over its landing page
 * URL. start() tries startDeeplink and falls back to startWithLandingPageUrl only when that
 * returns false. Each method first asks the package manager whether any activity resolves its
 * intent, and turns any throwable into false.
 */
package com.evlerio.reader.domain.ad.action;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.reader.domain.ad.MimoAdInfo;

import java.net.URISyntaxException;
import java.util.List;

public class H5Action implements AdAction {

    private final MimoAdInfo mAdInfo;
    private final Activity mActivity;

    public H5Action(@Nullable Activity activity, @NonNull MimoAdInfo info) {
        mActivity = activity;
        mAdInfo = info;
    }

    @Override
    public void start() {
        // The constructor allows a null activity, in which case start() does nothing.
        if (mActivity == null) {
            return;
        }
        if (!startDeeplink()) {
            // The landing-page result is not used, so when both paths fail the tap has no effect.
            startWithLandingPageUrl();
        }
    }

    private boolean startWithLandingPageUrl() {
        try {
            if (TextUtils.isEmpty(mAdInfo.mLandingPageUrl)) {
                return false;
            }
            Intent intent = new Intent();
            Uri contentUrl = Uri.parse(mAdInfo.mLandingPageUrl);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(contentUrl);
            List<ResolveInfo> resolveInfoList = mActivity.getPackageManager().queryIntentActivities(intent, 0);

            // Starting only after queryIntentActivities finds a match avoids launching a URL no
            // installed app handles; the catch also covers parse and start errors.
            if (resolveInfoList == null || resolveInfoList.size() <= 0) {
                return false;
            }

            mActivity.startActivity(intent);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    private boolean startDeeplink() {
        try {
            if (TextUtils.isEmpty(mAdInfo.mDeepLink)) {
                return false;
            }
            Intent deeplinkIntent = parseDeepLink(mAdInfo.mDeepLink);
            // Resolution runs on the intent after its component and selector are cleared and
            // BROWSABLE is added, so only activities declaring a browsable filter for the link
            // match.
            List<ResolveInfo> resolveInfos = mActivity.getPackageManager().queryIntentActivities(deeplinkIntent, 0);
            if (resolveInfos == null || resolveInfos.size() <= 0) {
                return false;
            }
            mActivity.startActivity(deeplinkIntent);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static Intent parseDeepLink(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }

}
