package com.evlerio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlerio.reader.common.webservices.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** H1: the consent gate at the program's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeStartTest {

    @Test
    public void firstStartAsksForConsentAndCancelClosesTheScreen() throws Exception {
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);

        assertTrue(HomeScreens.welcomeShown());
        assertNull(HomeScreens.content(activity));
        assertFalse(WebSession.isConnectionEnabled());

        HomeScreens.tap(activity, "不同意");

        assertTrue(activity.isFinishing());
        assertFalse(DkHomeApp.get().isWebAccessConfirmed());
        assertFalse(WebSession.isConnectionEnabled());
    }

    @Test
    public void agreeSavesConsentShowsHomeAndALaterStartGoesStraightThere() throws Exception {
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);

        HomeScreens.tap(activity, "同意");

        assertFalse(HomeScreens.welcomeShown());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("web_access_confirmed", false));
        assertTrue(WebSession.isConnectionEnabled());
        assertEquals(Arrays.asList("书城", "分类", "书架", "个人"), HomeScreens.tabs());
        assertEquals("书城", HomeScreens.selectedTab());
        assertNotNull(HomeScreens.content(activity));

        activity.finish();
        ShadowDialog.reset();
        DkHomeActivity later = HomeScreens.launch(null);

        assertNull(HomeScreens.shownDialog());
        assertEquals("书城", HomeScreens.selectedTab());
        assertNotNull(HomeScreens.content(later));
    }
}
