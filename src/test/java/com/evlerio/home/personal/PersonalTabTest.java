package com.evlerio.home.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.home.bookshelf.ShelfGirdCell;
import com.evlerio.home.bookshelf.ShelfListCell;
import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

/** H12: the Personal tab: account header, balance row, settings (reading, shelf, privacy pages). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFingerOnTheSignedOutVipBadgeShowsTheVipTipsNotTheRewardSignIn() throws Exception {
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy__agree));
        HomeScreens.tap(activity, "个人");

        // A finger on the badge, signed out: the badge tells what a VIP gets, it does not open 奖励's sign-in.
        HomeScreens.touch(activity, activity.findViewById(R.id.personal__info__is_not_vip_un_login));
        List<String> shown = HomeScreens.texts(HomeScreens.shownDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(TwoProcesses.s(R.string.personal__account_vip_tips_view__title__is_not_vip)));
    }

    @Test
    public void settingsOpenTheReadingSettingsAndTheShelfSettingsChangeTheShelf() throws Exception {
        TwoProcesses.start();
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Books");
        folder.mkdirs();
        java.nio.file.Files.write(new java.io.File(folder, "Quiet Streets.txt").toPath(),
                "The boats came in at dusk.\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "书架");
        for (int i = 0; i < 10 && HomeScreens.find(activity, ShelfGirdCell.class) == null; i++) {
            AppHarness.settle();
        }
        assertTrue(HomeScreens.texts(HomeScreens.find(activity, ShelfGirdCell.class)).contains("未读"));
        HomeScreens.tap(activity, "个人");
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_personal__personal_center_view__setting));

        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_setting__reading_setting));
        Intent reading = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EInkReaderActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals("eink/reading/settings", reading.getStringExtra("path"));

        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_setting__bookshelf_setting));
        HomeScreens.tap(activity, "书架样式");
        HomeScreens.tap(activity, "列表");
        // The switch sits in its label's row and looks otherwise once switched.
        android.widget.ImageView progress = activity.findViewById(R.id.shelf__setting__process_switch);
        assertEquals(activity.findViewById(R.id.shelf__setting__process_title_view), progress.getParent());
        int on = ((android.graphics.drawable.GradientDrawable) progress.getDrawable()).getColor().getDefaultColor();
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_shelf__setting__show_progress));
        assertTrue(on != ((android.graphics.drawable.GradientDrawable) progress.getDrawable()).getColor().getDefaultColor());
        activity.onBackPressed();
        activity.onBackPressed();
        AppHarness.settle();
        HomeScreens.tap(activity, "书架");
        ShelfListCell cell = HomeScreens.find(activity, ShelfListCell.class);
        assertNotNull(cell);
        assertTrue(HomeScreens.texts(cell).toString(), HomeScreens.texts(cell).contains("Quiet Streets"));
        assertFalse(HomeScreens.texts(cell).contains("未读"));
    }

    @Test
    public void privacyPagesShowTheAgreementAndPolicyFromTheWebApi() throws Exception {
        HomeScreens.startApp();
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_privacy__agree));
        HomeScreens.tap(activity, "个人");
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_personal__personal_center_view__setting));
        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_setting__main_view__privacy));

        HomeScreens.tap(activity, "用户协议");
        android.app.Dialog agreement = HomeScreens.shownDialog();
        assertTrue(HomeScreens.texts(agreement.getWindow().getDecorView()).contains("用户协议"));
        Uri agreementPage = Uri.parse(shadowOf((WebView) agreement.findViewById(R.id.general__simple_web_view__content))
                .getLastLoadedUrl());
        assertEquals("127.0.0.1", agreementPage.getHost());
        assertEquals("/c/permit", agreementPage.getPath());
        agreement.dismiss();

        HomeScreens.tap(activity, "隐私政策");
        android.app.Dialog policy = HomeScreens.shownDialog();
        assertTrue(HomeScreens.texts(policy.getWindow().getDecorView()).contains("隐私政策"));
        Uri policyPage = Uri.parse(shadowOf((WebView) policy.findViewById(R.id.general__simple_web_view__content))
                .getLastLoadedUrl());
        assertEquals("127.0.0.1", policyPage.getHost());
        assertEquals("/reader/zh_CN/", policyPage.getPath());
    }
}
