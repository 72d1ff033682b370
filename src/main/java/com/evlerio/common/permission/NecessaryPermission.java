/*
 * Keeps one process-wide answer to whether phone-state and both storage permissions are held, and
 * queues listeners waiting on a request for them. The three names are the same on every SDK level.
 * request answers straight from the cached flag, or it subscribes the listener and starts a system
 * prompt, handing itself over so onSuccess or onFail can notify the queue and empty it. While the
 * flag is false, isGranted refreshes it from the system.
 */
package com.evlerio.common.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 必要的权限申请，权限被禁止可能导致应用不能正常运行，如存储权限
 **/
public class NecessaryPermission implements PermissionRequestResult {
    private static NecessaryPermission mInstance;

    private final String[] NAMES = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
    };

    private CopyOnWriteArrayList<PermissionRequestResult> mPermissionRequestResults = new CopyOnWriteArrayList<>();
    private volatile boolean mGranted = false;

    private NecessaryPermission() {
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
        new SystemPermissionRequest(managedActivity, NAMES, this).request();
    }

    /**
     * Here subscribe shares the instance lock with onSuccess and onFail. A listener therefore
     * cannot be added between onFail's copy and its clear, where it would be dropped without a
     * callback.
     */
    public synchronized void subscribe(@NonNull PermissionRequestResult permissionRequestResult) {
        if (mGranted) {
            permissionRequestResult.onSuccess();
            return;
        }

        mPermissionRequestResults.addIfAbsent(permissionRequestResult);
    }

    public static synchronized NecessaryPermission get() {
        if (mInstance == null) {
            mInstance = new NecessaryPermission();
        }
        return mInstance;
    }

    @Override
    public synchronized void onSuccess() {
        mGranted = true;
        // Iterating a CopyOnWriteArrayList walks a snapshot, and the flag is already true. A
        // subscribe made from inside a callback is therefore answered directly instead of being
        // added and then cleared.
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
                    // Returns false at the first name still missing. Once all three pass, the flag
                    // stays true and later calls skip the system check.
                    return mGranted;
                }
            }
            mGranted = true;
        }
        return mGranted;
    }
}
