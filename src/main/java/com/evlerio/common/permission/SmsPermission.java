/*
 * Tracks, as one lazily created instance, whether reading, sending and receiving SMS are all
 * granted, and queues listeners waiting on a request for them. When the flag is set, request and
 * subscribe go straight to onSuccess. Otherwise request adds the listener and starts a system
 * prompt for the three names, giving this object as the receiver so onSuccess or onFail can answer
 * every queued listener and reset the list.
 */
package com.evlerio.common.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;

import java.util.concurrent.CopyOnWriteArrayList;

public class SmsPermission implements PermissionRequestResult {
    private static SmsPermission mInstance;

    private final String[] NAMES = {
            "android.permission.READ_SMS",
            "android.permission.SEND_SMS",
            "android.permission.RECEIVE_SMS",
    };

    private CopyOnWriteArrayList<PermissionRequestResult> mPermissionRequestResults = new CopyOnWriteArrayList<>();
    private volatile boolean mGranted = false;

    private SmsPermission() {
        try {
            // All three must be held. For example, if READ_SMS is granted but SEND_SMS is missing,
            // the constructor returns with the flag false before RECEIVE_SMS is checked.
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

        mPermissionRequestResults.addIfAbsent(permissionRequestResult);
    }

    /**
     * get is synchronized, so concurrent first calls still build a single instance.
     */
    public static synchronized SmsPermission get() {
        if (mInstance == null) {
            mInstance = new SmsPermission();
        }
        return mInstance;
    }

    @Override
    public synchronized void onSuccess() {
        mGranted = true;
        // The flag is set first, so a listener that subscribes again from its callback is answered
        // directly rather than added to the list being cleared.
        for (PermissionRequestResult result : mPermissionRequestResults) {
            result.onSuccess();
        }
        mPermissionRequestResults.clear();
    }

    @Override
    public synchronized void onFail() {
        mGranted = false;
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
