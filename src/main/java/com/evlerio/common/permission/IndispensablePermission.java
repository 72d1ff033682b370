/*
 * Holds one process-wide record of whether the storage permissions, plus phone-state before
 * Android Q, are all granted, and queues listeners waiting for them. Unlike the sibling classes,
 * the queue is a plain LinkedList. Every body that reads or changes the queue or the flag is
 * wrapped in a Runnable passed to MainThread.run, so request, subscribe and both outcome callbacks
 * funnel their work through that runner. request either answers at once from the cached flag, or
 * it subscribes the listener and starts a system prompt, handing itself over so onSuccess or
 * onFail can notify the queue and empty it.
 */
package com.evlerio.common.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ThreadSafe;

import java.util.LinkedList;

/**
 * 必要的权限申请，一旦取消，应用将可能无法正常运行，如存储权限
 **/
public class IndispensablePermission implements ThreadSafe, PermissionRequestResult {
    private static IndispensablePermission mInstance;
    private final LinkedList<PermissionRequestResult> mPermissionRequestResults =
            new LinkedList<>();

    private final String[] NAMES;

    private volatile boolean mGranted;

    private IndispensablePermission() {
        // The name set is fixed at construction from the running SDK: three names below Q, and two
        // (read and write storage) on Q and later.
        if (PermissionUtils.isBeforeQ()) {
            NAMES = new String[]{
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
            };
        } else {
            NAMES = new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
            };
        }

        try {
            // Any missing name, or any throwable from the check, leaves the flag false.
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

    public void request(@NonNull final ManagedActivity managedActivity,
                        @NonNull final PermissionRequestResult permissionRequestResult) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (mGranted) {
                    permissionRequestResult.onSuccess();
                    return;
                }

                subscribe(permissionRequestResult);
                new SystemPermissionRequest(managedActivity, NAMES, IndispensablePermission.this).request();
            }
        });
    }

    public void subscribe(@NonNull final PermissionRequestResult permissionRequestResult) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (mGranted) {
                    permissionRequestResult.onSuccess();
                    return;
                }

                // contains compares with equals, so a listener registered twice gets one callback
                // per outcome.
                if (!mPermissionRequestResults.contains(permissionRequestResult)) {
                    mPermissionRequestResults.add(permissionRequestResult);
                }
            }
        });
    }

    public static synchronized IndispensablePermission get() {
        if (mInstance == null) {
            mInstance = new IndispensablePermission();
        }
        return mInstance;
    }

    @Override
    public void onSuccess() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mGranted = true;
                for (PermissionRequestResult result : mPermissionRequestResults) {
                    result.onSuccess();
                }
                mPermissionRequestResults.clear();
            }
        });
    }

    @Override
    public void onFail() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mGranted = false;
                // The queue is copied and cleared before the callbacks run, so a listener that
                // subscribes again from onFail stays in the fresh queue.
                PermissionRequestResult[] results = mPermissionRequestResults.toArray(new PermissionRequestResult[0]);
                mPermissionRequestResults.clear();
                for (PermissionRequestResult result : results) {
                    result.onFail();
                }
            }
        });
    }

    public boolean isGranted() {
        // Returns the cached flag without asking the system again. The flag changes only in the
        // constructor, onSuccess and onFail.
        return mGranted;
    }
}
