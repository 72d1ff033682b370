package com.evlerio.home.personal;

import static org.junit.Assert.assertTrue;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;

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
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy__agree));
        HomeScreens.tap(activity, "个人");

        List<String> tab = HomeScreens.texts(HomeScreens.content(activity));
        assertTrue(tab.toString(), tab.containsAll(Arrays.asList(TwoProcesses.s(R.string.home_account__shared__login),
                TwoProcesses.s(R.string.home_personal__personal_center_view__charge),
                TwoProcesses.s(R.string.home_personal__personal_center_view__setting),
                TwoProcesses.s(R.string.home_personal__personal_center_view__download_app))));

        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_personal__personal_center_view__setting));
        List<String> settings = HomeScreens.texts(activity.getWindow().getDecorView());
        assertTrue(settings.toString(), settings.containsAll(Arrays.asList("设置", TwoProcesses.s(R.string.home_setting__reading_setting),
                TwoProcesses.s(R.string.home_setting__bookshelf_setting), TwoProcesses.s(R.string.home_setting__young_model_setting),
                TwoProcesses.s(R.string.home_setting__main_view__privacy))));
    }
}
