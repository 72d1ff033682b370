/*
 * Walks a caller through two confirmations for the camera: the Android runtime grant, then, when
 * the app runs in CTA mode, an in-app dialog whose answer the app stores. Each call to with builds
 * a fresh instance bound to one activity. request runs the first step still missing, or reports
 * success when both are in place.
 */
package com.evlerio.common.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

public class CameraPermission implements PermissionContext {
    private final ManagedActivity mManagedActivity;
    private final String NAME = "android.permission.CAMERA";

    private CameraPermission(ManagedActivity managedActivity) {
        mManagedActivity = managedActivity;
    }

    public static CameraPermission with(ManagedActivity managedActivity) {
        return new CameraPermission(managedActivity);
    }

    public void request(@NonNull PermissionRequestResult permissionRequestResult) {
        if (!isSystemConfirmed()) {
            new SystemPermissionRequest(mManagedActivity, this, permissionRequestResult).request();
        } else if(!isCtaConfirmed()) {
            new CtaPermissionRequest(mManagedActivity, this, permissionRequestResult).request();
        } else {
            permissionRequestResult.onSuccess();
        }
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String description() {
        return DkApp.get().getString(R.string.welcome__camera_access_view__prompt);
    }

    @Override
    public boolean isSystemConfirmed() {
        return ContextCompat.checkSelfPermission(DkApp.get(), NAME)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isCtaConfirmed() {
        // Outside CTA mode this is always true, so the dialog step is skipped. Inside CTA mode,
        // the stored flag written by setCtaConfirmed decides.
        return !DkApp.get().inCtaMode() || DkApp.get().isCameraPermissionConfirmed();
    }

    @Override
    public void setCtaConfirmed() {
        DkApp.get().setCameraPermissionConfirmed();
    }
}
