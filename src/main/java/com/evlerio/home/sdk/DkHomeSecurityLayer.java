/*
 * Decides whether a calling uid may use the shelf agent by comparing the signing certificate of
 * the app behind that uid with a certificate fingerprint stored as the string resource
 * moan_certificate.
 */
package com.evlerio.home.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evlerio.common.permission.IActiveProxy;
import com.evlerio.common.permission.SecurityLayer;
import com.evlerio.home.R;
import com.evlerio.reader.services.IShelfAgent;

import okio.ByteString;

public class DkHomeSecurityLayer extends SecurityLayer<IShelfAgent> {

    private final Context mContext;

    public DkHomeSecurityLayer(Context context, IActiveProxy<IShelfAgent> activeProxy) {
        super(activeProxy);
        mContext = context;
    }

    @Override
    protected boolean hasPermissionForUid(int uid) {
        PackageManager pm = mContext.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packages[0],
                    PackageManager.GET_SIGNATURES);
            String hash = ByteString.of(packageInfo.signatures[0].toByteArray())
                    .sha1().hex().toUpperCase();
            return TextUtils.equals(mContext.getString(R.string.moan_certificate), hash);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
