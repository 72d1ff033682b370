package com.evlerio.home.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.home.personal.TwoProcesses;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import webapi.WebApiServer;

/** H13: the reward page from the Personal tab: the week's reading time, a sign-in on the stair and the reading claim, each earning award coins. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class RewardPageTest {

    @Test
    public void rewardPageShowsTheWeeksReadingAndSigningInAndClaimingEarnCoins() throws Exception {
        int port = TwoProcesses.start();
        WebApiServer server = WebApiServer.get(port);
        // 1 h 25 min read this week (the reading statistics the reader uploaded).
        server.users.addReading("ivan", "b1", 5100, 10);
        DkHomeActivity activity = HomeScreens.launch(null);
        TwoProcesses.signIn("ivan", "secret");
        HomeScreens.tap(activity, "个人");

        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_reward__reward_title));
        AppHarness.settle();
        AppHarness.settle();
        List<String> page = HomeScreens.texts(activity.getWindow().getDecorView());
        assertTrue(page.toString(), page.containsAll(java.util.Arrays.asList(TwoProcesses.s(R.string.home_reward__reward_title),
                TwoProcesses.s(R.string.home_reward__sign_in_one_day), TwoProcesses.s(R.string.home_reward__sign_in_seven_day),
                TwoProcesses.s(R.string.home_reward__sign_in), TwoProcesses.s(R.string.bookshelf__sign_in_view__hour),
                TwoProcesses.s(R.string.reward__main_view__minute), TwoProcesses.s(R.string.reward__main_view__expect_exchange))));
        assertEquals("1", ((TextView) activity.findViewById(R.id.reward__read_time_hour_number)).getText().toString());
        assertEquals("25", ((TextView) activity.findViewById(R.id.reward__read_time_minute_number)).getText().toString());

        HomeScreens.tap(activity, TwoProcesses.s(R.string.home_reward__sign_in));
        AppHarness.settle();

        int coins = server.users.awardBalance("ivan");
        assertTrue(coins > 0);
        TextView dayOne = activity.findViewById(R.id.reward__sign_in_time_view_1).findViewById(R.id.reward__sign_in_item_state_view);
        assertEquals("+" + coins, dayOne.getText().toString());
        assertTrue(!activity.findViewById(R.id.reward__sign_in_button).isEnabled());

        // The reading claim: the half-hour and one-hour stairs reached.
        int before = server.users.awardBalance("ivan");
        TextView claim = activity.findViewById(R.id.reward__read_time_reward_buttom);
        assertEquals(TwoProcesses.s(R.string.home_reward__claim), claim.getText().toString());
        claim.performClick();
        AppHarness.settle();
        assertEquals(30, server.users.awardBalance("ivan") - before);
        assertTrue(HomeScreens.texts(ShadowToast.getLatestToast().getView()).contains("兑换成功！获得书豆 + 30"));
        assertEquals(TwoProcesses.s(R.string.home_reward__reward_read_icon, 30),
                ((TextView) activity.findViewById(R.id.reward__read_time_coin_label)).getText().toString());
        assertFalse(claim.isEnabled());
        assertEquals(activity.getColor(R.color.home_general__grey__c4), claim.getCurrentTextColor());

        // Its back word closes the page.
        HomeScreens.tap(activity, TwoProcesses.s(R.string.general__shared__back));
        assertFalse(HomeScreens.texts(activity.getWindow().getDecorView()).contains(TwoProcesses.s(R.string.home_reward__claim)));
    }
}
