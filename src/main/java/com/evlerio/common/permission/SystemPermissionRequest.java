package com.evlerio.common.permission;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the system for runtime permissions through the activity; the result says whether all of
 * them were granted.
 */
public class SystemPermissionRequest implements ManagedActivity.OnRequestPermissionsResultListener {
    private static final AtomicInteger sNextRequestCode = new AtomicInteger(0x5100);

    private final ManagedActivity mActivity;
    private final String[] mNames;
    private final PermissionRequestResult mResult;
    private final int mRequestCode = sNextRequestCode.getAndIncrement() & 0xffff;

    public SystemPermissionRequest(ManagedActivity activity, String[] names, PermissionRequestResult result) {
        mActivity = activity;
        mNames = names;
        mResult = result;
    }

    public SystemPermissionRequest(ManagedActivity activity, PermissionContext permission, PermissionRequestResult result) {
        this(activity, new String[]{permission.name()}, result);
    }

    public void request() {
        ArrayList<String> missing = new ArrayList<String>();
        for (String name : mNames) {
            if (ContextCompat.checkSelfPermission(mActivity, name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(name);
            }
        }
        if (missing.isEmpty()) {
            mResult.onSuccess();
            return;
        }
        mActivity.addOnRequestPermissionsResultListener(this);
        mActivity.requestPermissions(missing.toArray(new String[0]), mRequestCode);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mRequestCode) {
            return false;
        }
        mActivity.removeOnRequestPermissionsResultListener(this);
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (granted) {
            mResult.onSuccess();
        } else {
            mResult.onFail();
        }
        return true;
    }
}
