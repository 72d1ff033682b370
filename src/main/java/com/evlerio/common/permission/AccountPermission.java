/*
 * Tracks, as one process-wide instance, whether both the phone-state and account-reading
 * permissions are held, and collects callers waiting on a request for them. When the cached flag
 * is set, request and subscribe answer at once. Otherwise the listener joins a shared list and
 * request starts a system prompt for both names, handing this object over so onSuccess or onFail
 * can notify the list and empty it. While the flag is false, isGranted asks the system again, and
 * it sets the flag to true once every name is held.
 */
package com.evlerio.common.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;

import java.util.concurrent.CopyOnWriteArrayList;

public class AccountPermission implements PermissionRequestResult {
    private static AccountPermission mInstance;

    private final String[] NAMES = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.GET_ACCOUNTS",
    };

    private CopyOnWriteArrayList<PermissionRequestResult> mPermissionRequestResults = new CopyOnWriteArrayList<>();
    private volatile boolean mGranted = false;

    private AccountPermission() {
        try {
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
        // A prompt starts on every call while the flag is false, even if an earlier one is still
        // open. Because the list is shared, a single outcome answers every waiter.
        new SystemPermissionRequest(managedActivity, NAMES, this).request();
    }

    public void subscribe(@NonNull PermissionRequestResult permissionRequestResult) {
        if (mGranted) {
            permissionRequestResult.onSuccess();
            return;
        }

        mPermissionRequestResults.addIfAbsent(permissionRequestResult);
    }

    public static synchronized AccountPermission get() {
        if (mInstance == null) {
            mInstance = new AccountPermission();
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
        // The list is copied and cleared before any callback runs, so a listener that subscribes
        // again from onFail lands in the fresh list instead of being wiped.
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
            mGranted = true;
        }
        return mGranted;
    }
}
