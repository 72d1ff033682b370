/*
 * Caches, in one lazily created instance, whether both external-storage permissions are held, and
 * gathers listeners waiting on a request for them. When the flag is set, request and subscribe
 * answer at once. Otherwise the listener is added and request starts a system prompt for the two
 * names, passing this object along so onSuccess or onFail can notify every queued listener and
 * clear the list.
 */
package com.evlerio.common.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReadWritePermission implements PermissionRequestResult {
    private static ReadWritePermission mInstance;

    private final String[] NAMES = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    private CopyOnWriteArrayList<PermissionRequestResult> mPermissionRequestResults = new CopyOnWriteArrayList<>();
    private volatile boolean mGranted = false;

    private ReadWritePermission() {
        try {
            // Any throwable during the check counts as not granted, so construction does not fail
            // because of it.
            for (String name : NAMES) {
                if (ContextCompat.checkSelfPermission(ManagedApp.get(), name)
                        != PackageManager.PERMISSION_GRANTED) {
                    mGranted = false;
                    return;
                }
            }
            mGranted = true;
        } catch (Throwable t) {
            mGranted = false;
        }
    }

    public void request(@NonNull ManagedActivity managedActivity,
                        @NonNull PermissionRequestResult permissionRequestResult) {
        if (mGranted) {
            permissionRequestResult.onSuccess();
            return;
        }

        subscribe(permissionRequestResult);
        new SystemPermissionRequest(managedActivity, NAMES, this).request();
    }

    public void subscribe(@NonNull PermissionRequestResult permissionRequestResult) {
        if (mGranted) {
            permissionRequestResult.onSuccess();
            return;
        }

        // addIfAbsent compares with equals, so a listener registered twice is called once.
        mPermissionRequestResults.addIfAbsent(permissionRequestResult);
    }

    public static synchronized ReadWritePermission get() {
        if (mInstance == null) {
            mInstance = new ReadWritePermission();
        }
        return mInstance;
    }

    @Override
    public synchronized void onSuccess() {
        mGranted = true;
        for (PermissionRequestResult result : mPermissionRequestResults) {
            result.onSuccess();
        }
        mPermissionRequestResults.clear();
    }

    @Override
    public synchronized void onFail() {
        mGranted = false;
        // The snapshot is taken and the list cleared before the callbacks run. A listener that
        // requests again from onFail therefore joins a fresh list that this clear no longer
        // touches.
        PermissionRequestResult[] results = mPermissionRequestResults.toArray(new PermissionRequestResult[0]);
        mPermissionRequestResults.clear();
        for (PermissionRequestResult result : results) {
            result.onFail();
        }
    }

    public boolean isGranted() {
        if (!mGranted) {
            for (String name : NAMES) {
                if (ContextCompat.checkSelfPermission(ManagedApp.get(), name)
                        != PackageManager.PERMISSION_GRANTED) {
                    return mGranted;
                }
            }
            // Besides the constructor, only this method and onSuccess set the flag to true, and
            // only onFail sets it back to false.
            mGranted = true;
        }
        return mGranted;
    }
}
