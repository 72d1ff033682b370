package com.evlerio.home.personal.teenager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.evlerio.core.app.HomeKeyEventManager;
import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

import webapi.WebApiServer;

/** H12: teenager mode turned on and off from Settings by the SMS code the web API sends to the phone. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TeenagerModeTest {
    private static final String PHONE = "13912345678";

    /** The app started, and the user's agreement to the privacy terms given on the welcome dialog. */
    private static int startAgreed() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        RuntimeEnvironment.getApplication();
        int port = AppHarness.pointAtWebApi();
        HomeScreens.tap(HomeScreens.launch(null), RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_privacy__agree));
        return port;
    }

    /** Personal tab, Settings, Teenager mode: the page's entry button, tapped, opens the SMS dialog. */
    private static DkHomeActivity openDialog(String entry) throws Exception {
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "个人");
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_personal__personal_center_view__setting));
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_setting__young_model_setting));
        HomeScreens.tap(activity, entry);
        assertNotNull(HomeScreens.shownDialog());
        return activity;
    }

    private static void type(int id, String text) {
        ((TextView) HomeScreens.shownDialog().findViewById(id)).setText(text);
    }

    @Test
    public void theSmsCodeTurnsTeenagerModeOnAndOff() throws Exception {
        int port = startAgreed();
        Context app = RuntimeEnvironment.getApplication();
        WebApiServer server = WebApiServer.get(port);

        DkHomeActivity activity = openDialog(RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_settings__teenager_mode_explain_view__open));
        type(R.id.settings__teenager_mode_view__phone_num, PHONE);
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_teenager_mode__send_verify));
        String code = server.state.smsCodeSentTo(PHONE);
        assertNotNull(code);
        type(R.id.settings__teenager_mode_view__phone_verify_num, code);
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_settings__teenager_mode_view__enter_open));

        assertTrue(ShareStorage.get(app).getTeenagerMode());
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("书城", "书架", "个人"), relaunchedTabs());

        activity = openDialog(RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_settings__teenager_mode_explain_view__close));
        assertEquals(PHONE, ((TextView) HomeScreens.shownDialog()
                .findViewById(R.id.settings__teenager_mode_view__phone_num)).getText().toString());
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_teenager_mode__send_verify));
        type(R.id.settings__teenager_mode_view__phone_verify_num, server.state.smsCodeSentTo(PHONE));
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_settings__teenager_mode_view__enter_close));

        assertFalse(ShareStorage.get(app).getTeenagerMode());
        assertEquals(Arrays.asList("书城", "分类", "书架", "个人"), relaunchedTabs());
    }

    @Test
    public void aWrongCodeLeavesTeenagerModeOff() throws Exception {
        int port = startAgreed();
        DkHomeActivity activity = openDialog(RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_settings__teenager_mode_explain_view__open));
        type(R.id.settings__teenager_mode_view__phone_num, PHONE);
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_teenager_mode__send_verify));
        String code = WebApiServer.get(port).state.smsCodeSentTo(PHONE);
        type(R.id.settings__teenager_mode_view__phone_verify_num, code.equals("000000") ? "111111" : "000000");
        HomeScreens.tap(activity, RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_settings__teenager_mode_view__enter_open));

        assertFalse(ShareStorage.get(RuntimeEnvironment.getApplication()).getTeenagerMode());
        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_teenager_mode__send_ticket__code_error)),
                HomeScreens.texts(org.robolectric.shadows.ShadowToast.getLatestToast().getView()));
        assertNotNull(HomeScreens.shownDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDismissedDialogLeavesNoHomeKeyListenerBehind() throws Exception {
        startAgreed();
        openDialog(RuntimeEnvironment.getApplication().getString(com.evlerio.home.R.string.home_settings__teenager_mode_explain_view__open));
        java.lang.reflect.Field field = HomeKeyEventManager.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        java.util.Set<?> listeners = (java.util.Set<?>) field.get(HomeKeyEventManager.get());
        int whileShown = listeners.size();

        HomeScreens.shownDialog().findViewById(R.id.general__page_back).performClick();
        AppHarness.settle();

        assertNull(HomeScreens.shownDialog());
        assertEquals(whileShown - 1, listeners.size());
    }

    private static java.util.List<String> relaunchedTabs() throws Exception {
        HomeScreens.launch(null);
        return HomeScreens.tabs();
    }
}
