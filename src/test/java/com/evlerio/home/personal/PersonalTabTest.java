package com.evlerio.home.personal;

import static org.junit.Assert.assertTrue;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

/** H12: the Personal tab: account header, balance row, settings and the download-app page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PersonalTabTest {

    @Test
    public void personalTabShowsTheHeaderBalanceAndOpensSettings() throws Exception {
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "Agree");
        HomeScreens.tap(activity, "个人");

        List<String> tab = HomeScreens.texts(HomeScreens.content(activity));
        assertTrue(tab.toString(), tab.containsAll(Arrays.asList("Log in", "Balance", "Settings", "Download the app")));

        HomeScreens.tap(activity, "Settings");
        List<String> settings = HomeScreens.texts(activity.getWindow().getDecorView());
        assertTrue(settings.toString(), settings.containsAll(Arrays.asList("设置", "Reading settings", "Bookshelf settings",
                "Teenager mode", "Privacy")));
    }
}
