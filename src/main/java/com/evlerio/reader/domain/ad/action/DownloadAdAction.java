/*
 * Opens the target of a download-type ad. start() picks an intent from install state: the landing
 * page in a viewer when the package is absent, otherwise the deep link or the package's launcher
 * intent. It then starts that intent from the app's top activity. Launch tracking goes to the ad
 * manager only when the chosen path counts as an app jump.
 */
package com.evlerio.reader.domain.ad.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.ad.MimoAdInfo;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.ad.PackageUtil;

import java.net.URISyntaxException;

public class DownloadAdAction implements AdAction {

    private final MimoAdInfo mAdInfo;
    private final Context mContext;

    public DownloadAdAction(Context context, MimoAdInfo info) {
        mContext = context;
        mAdInfo = info;
    }

    @Override
    public void start() {
        Intent jumpAppIntent = new Intent();
        boolean isInstalled = PackageUtil.isPackageInstalled(mContext, mAdInfo.mPackageName);
        // isJumpApp begins equal to install state and may be narrowed in the deep-link branch; it
        // alone decides whether launch start, success and fail are tracked.
        boolean isJumpApp = isInstalled;

        if (!isJumpApp) {
            jumpAppIntent.setAction(Intent.ACTION_VIEW);
            jumpAppIntent.setData(Uri.parse(mAdInfo.mLandingPageUrl));
        } else {
            if (!TextUtils.isEmpty(mAdInfo.mDeepLink)) {
                try {
                    // A malformed deep link falls back to the package's launcher intent.
                    jumpAppIntent = parseDeepLink(mAdInfo.mDeepLink);
                    // A parsed deep link counts as a jump only when the ad's target type is
                    // DOWNLOAD; a parse failure leaves the value true.
                    isJumpApp = mAdInfo.mTargetType == MimoAdInfo.DOWNLOAD;
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    jumpAppIntent = mContext.getPackageManager().getLaunchIntentForPackage(mAdInfo.mPackageName);
                }
            } else {
                jumpAppIntent = mContext.getPackageManager().getLaunchIntentForPackage(mAdInfo.mPackageName);
            }
        }

        // With no top activity nothing is started or tracked.
        if (DkApp.get().getTopActivity() != null) {
            try {
                if (isJumpApp) {
                    // Start is tracked before startActivity and success only after it returns, so
                    // a thrown exception pairs a start with a fail.
                    MimoAdManager.get().trackLauchStart(mAdInfo);
                }
                DkApp.get().getTopActivity().startActivity(jumpAppIntent);
                if (isJumpApp) {
                    MimoAdManager.get().trackLauchSuccess(mAdInfo);
                }
            } catch (Exception e) {
                if (isJumpApp) {
                    MimoAdManager.get().trackLauchFail(mAdInfo);
                }
                Debugger.get().printThrowable(LogLevel.ERROR, "ad", "fail to open the web page for h5 ad", e);
            }
        }
    }

    private static Intent parseDeepLink(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With component and selector cleared and BROWSABLE added, the system resolves the link
        // only to activities that accept browsable intents, not to a component named in the link;
        // stripping the grant flags keeps this app's URI permissions from travelling with it.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        return intent;
    }
}
