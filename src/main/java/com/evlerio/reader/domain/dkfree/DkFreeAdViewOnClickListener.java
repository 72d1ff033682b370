/*
 * Click handler that opens the app named by DkFreeInfo.PACKAGE_NAME. When the app is not
 * installed, it first downloads it through the market download manager. Once the app is present,
 * it either launches the app directly when no Uri was given, or sends a VIEW intent for the Uri
 * from the current top activity. A failed download only shows a short network-error toast.
 */
package com.evlerio.reader.domain.dkfree;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.IntentUtils;
import com.evlerio.reader.domain.ad.MiMarketDownloadManager;
import com.evlerio.reader.domain.ad.PackageUtil;
import com.evlerio.readercore.R;

public class DkFreeAdViewOnClickListener implements View.OnClickListener {
    private final Context mContext;
    private final String mApkChannel;
    private final Uri mUri;

    /**
     * uri may be null; a null uri makes doLaunch start the app plainly instead of opening the
     * link.
     */
    public DkFreeAdViewOnClickListener(@NonNull Context context, @NonNull String apkChannel,Uri uri) {
        mContext = context;
        mUri = uri;
        mApkChannel = apkChannel;
    }

    @Override
    public void onClick(View v) {
        if (PackageUtil.isPackageInstalled(mContext, DkFreeInfo.PACKAGE_NAME)) {
            doLaunch();
        } else {
            // apkChannel is passed through as the download channel. The launch happens only in the
            // success callback.
            MiMarketDownloadManager.get().download(DkFreeInfo.PACKAGE_NAME, mApkChannel,
                    new MiMarketDownloadManager.AppAutoInstallLifecycleListener() {
                        @Override
                        public void onSuccess() {
                            doLaunch();
                        }

                        @Override
                        public void onFail() {
                            Toast.makeText(mContext, R.string.general__shared__network_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    private void doLaunch() {
        if (null == mUri) {
            IntentUtils.launchApp(DkApp.get().getTopActivity(), DkFreeInfo.PACKAGE_NAME);
        } else {
            goToDkFreeChapter();
        }
    }

    private void goToDkFreeChapter() {
        // An implicit ACTION_VIEW intent carrying mUri as data, so the system resolves which
        // activity handles the link.
        Intent intent = new Intent();
        intent.setData(mUri);
        intent.setAction(Intent.ACTION_VIEW);
        IntentUtils.startActivity(DkApp.get().getTopActivity(),intent);
    }

}
