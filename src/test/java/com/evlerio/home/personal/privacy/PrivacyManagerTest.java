package com.evlerio.home.personal.privacy;

import static org.junit.Assert.assertEquals;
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

import java.util.Arrays;
import java.util.List;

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
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_personal__personal_center_view__setting));
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_setting__main_view__privacy_manager));

        // System permissions: each shown row holds its permission and its state (rows hidden on this SDK show neither).
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy_manager__main_view__permission));
        List<String> rows = HomeScreens.texts(HomeScreens.shownDialog().getWindow().getDecorView());
        assertEquals(Arrays.asList(TwoProcesses.s(R.string.system__permission_dialog_record_label),
                TwoProcesses.s(R.string.home_permission_dialog_close)), rows.subList(2, rows.size()));
        HomeScreens.shownDialog().dismiss();

        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy_manager__main_view__account_logout));
        Dialog info = HomeScreens.shownDialog();
        assertTrue(HomeScreens.texts(info.getWindow().getDecorView()).contains(
                TwoProcesses.s(R.string.home_privacy_manager__main_view__account_logout_content)));
        info.dismiss();

        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy_manager__main_view__revoke));
        assertTrue(HomeScreens.texts(HomeScreens.shownDialog().getWindow().getDecorView()).contains(TwoProcesses.s(R.string.general__shared__back)));
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy_revoke__confirm));
        // The second step asks to confirm the statement first: without it nothing is sent.
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy_revoke__confirm));
        assertFalse(server.users.isDestroyed("judy"));
        assertFalse(shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .isApplicationUserDataCleared());

        HomeScreens.shownDialog().findViewById(R.id.setting__privacy_revoke_view_checkbox_icon).performClick();
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy_revoke__confirm));
        AppHarness.settle();

        assertTrue(server.users.isDestroyed("judy"));
        // The system is asked to clear the app's data (it does so and ends the app).
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }
}
