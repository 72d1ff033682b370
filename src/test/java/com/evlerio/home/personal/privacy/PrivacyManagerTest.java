package com.evlerio.home.personal.privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.home.personal.TwoProcesses;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.WebApiServer;

/**
 * H12: the privacy manager: withdrawing consent while signed in deletes the account's data on the server and clears
 * the app's data on the device, once the user confirms the statement; the delete-account row explains how.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class PrivacyManagerTest {

    @Test
    public void withdrawingConsentDeletesTheAccountDataAfterTheStatementIsConfirmed() throws Exception {
        int port = TwoProcesses.start();
        WebApiServer server = WebApiServer.get(port);
        DkHomeActivity activity = HomeScreens.launch(null);
        TwoProcesses.signIn("judy", "secret");
        HomeScreens.tap(activity, "个人");
        HomeScreens.tap(activity, "Settings");
        HomeScreens.tap(activity, "Privacy manager");

        HomeScreens.tap(activity, "Delete account");
        Dialog info = HomeScreens.shownDialog();
        assertTrue(HomeScreens.texts(info.getWindow().getDecorView()).toString().contains("delete the account"));
        info.dismiss();

        HomeScreens.tap(activity, "Withdraw consent to the privacy policy");
        HomeScreens.tap(activity, "Withdraw");
        // The second step asks to confirm the statement first: without it nothing is sent.
        HomeScreens.tap(activity, "Withdraw");
        assertFalse(server.users.isDestroyed("judy"));
        assertFalse(shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .isApplicationUserDataCleared());

        HomeScreens.shownDialog().findViewById(R.id.setting__privacy_revoke_view_checkbox_icon).performClick();
        HomeScreens.tap(activity, "Withdraw");
        AppHarness.settle();

        assertTrue(server.users.isDestroyed("judy"));
        // The system is asked to clear the app's data (it does so and ends the app).
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }
}
