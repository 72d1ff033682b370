/*
 * Decides whether a calling uid may use the shelf agent by comparing its package's signatures with
 * this app's through PackageManager.checkSignatures. Any non-negative result passes, which covers
 * SIGNATURE_MATCH and also NEITHER_SIGNED.
 */
package com.evlerio.einkreader.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evlerio.common.permission.IActiveProxy;
import com.evlerio.common.permission.SecurityLayer;
import com.evlerio.reader.services.IShelfAgent;

public class EinkShelfServiceSecurityLayer extends SecurityLayer<IShelfAgent> {
    private final Context mContext;

    public EinkShelfServiceSecurityLayer(final Context context, final IActiveProxy<IShelfAgent> object) {
        super(object);
        mContext = context;
    }

    @Override
    protected boolean hasPermissionForUid(int uid) {
        PackageManager packageManager = mContext.getPackageManager();
        String[] packageNames = packageManager.getPackagesForUid(uid);
        // A uid with no packages is denied.
        if (packageNames == null) {
            return false;
        }

        // Only the first package for the uid is checked, so a uid shared by several packages is
        // judged by that one alone.
        String packageName = packageNames[0];
        boolean matched = packageManager.checkSignatures(mContext.getPackageName(), packageName) >= 0;
        Log.v("SecurityLayer", packageName + " signatures is matched " + matched);
        return matched;
    }
}
