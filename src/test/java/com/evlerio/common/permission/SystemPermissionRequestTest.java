package com.evlerio.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.evlerio.core.app.ManagedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions asked through a {@link ManagedActivity}: the system's answer to the request
 * decides its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemPermissionRequestTest {
    public static class HostActivity extends ManagedActivity {
    }

    private static final String[] NAMES = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private final List<String> mLog = new ArrayList<String>();
    private final PermissionRequestResult mResult = new PermissionRequestResult() {
        @Override
        public void onSuccess() {
            mLog.add("success");
        }

        @Override
        public void onFail() {
            mLog.add("fail");
        }
    };
    private HostActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private ShadowActivity.PermissionsRequest ask() {
        new SystemPermissionRequest(mActivity, NAMES, mResult).request();
        return shadowOf(mActivity).getLastRequestedPermission();
    }

    private void answer(ShadowActivity.PermissionsRequest request, int... grants) {
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }

    @Test
    public void grantedPermissionsSucceedWithoutAsking() {
        shadowOf(mActivity.getApplication()).grantPermissions(NAMES);

        assertNull(ask());
        assertEquals("[success]", mLog.toString());
    }

    @Test
    public void onlyTheMissingPermissionsAreAskedAndTheAnswerDecides() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = ask();
        assertEquals("[" + Manifest.permission.RECORD_AUDIO + "]",
                java.util.Arrays.toString(request.requestedPermissions));
        assertEquals("[]", mLog.toString());

        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals("[success]", mLog.toString());
    }

    @Test
    public void anyDeniedPermissionFailsTheRequest() {
        ShadowActivity.PermissionsRequest request = ask();

        answer(request, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        assertEquals("[fail]", mLog.toString());
    }

    @Test
    public void requestHearsOnlyTheAnswerToItselfAndOnlyOnce() {
        ShadowActivity.PermissionsRequest request = ask();

        mActivity.onRequestPermissionsResult(request.requestCode + 1, NAMES,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("[]", mLog.toString());

        answer(request, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        answer(request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals("[success]", mLog.toString());
    }
}
