package com.evlerio.home.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.DkHomeEnv;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * H12/H13 rules: the device's one-time VIP days are claimed at the first sign-in and never again; the header's VIP
 * badge follows the VIP status the server reports for the user (the stand-in grants none), not the claim.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class VipTest {

    private static int claimDialogs() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            n += HomeScreens.texts(dialog.getWindow().getDecorView()).toString().contains("天会员") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void vipDaysAreClaimedOnceAndTheBadgeFollowsTheServersStatus() throws Exception {
        TwoProcesses.start();
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "个人");
        TwoProcesses.signIn("kate", "secret");
        AppHarness.settle();

        assertEquals(1, claimDialogs());
        assertTrue(DkHomeEnv.get().vipClaimed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.personal__info__is_not_vip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.personal__info__is_vip).getVisibility());

        // Another sign-in on this device claims nothing more.
        activity.findViewById(R.id.personal__info__personal_photo).performClick();
        AppHarness.settle();
        HomeScreens.tap(activity, TwoProcesses.s(R.string.general__shared__confirm));
        TwoProcesses.signIn("leo", "secret");
        AppHarness.settle();
        assertEquals(1, claimDialogs());
    }
}
