package com.evlerio.reader.ui.personal.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.evlerio.testing.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import webapi.WebApiServer;

/** R13: the balance page (eink/charge) shows the signed-in user's coins, redeems a coupon code and bills it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChargeTest {

    @Test
    public void balanceShowsCoinsAndACouponCodeAddsAwardCoins() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("bob", "secret");
        String code = WebApiServer.get(port).users.issueVoucher(100);

        EInkReaderActivity activity = ReaderScreens.open("eink/charge", null);
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains(
                ReaderScreens.s(R.string.eink_personal__personal_center_view__balance, 0, 0)));

        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_personal__balance_view__coupon));
        ReaderScreens.type(activity, R.id.payment__coupon_view__input, code);
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.account__coupon_view__redeem));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains(
                ReaderScreens.s(R.string.eink_personal__personal_center_view__balance, 0, 100)));

        assertEquals(100, WebApiServer.get(port).users.awardBalance("bob"));
        // The toast names what the balance grew by.
        List<String> toast = new ArrayList<>();
        ViewTexts.texts(ShadowToast.getLatestToast().getView(), toast);
        assertTrue(toast.toString(), toast.get(0).endsWith(ReaderScreens.s(R.string.eink_personal__shared__unit_reward, "100")));

        // The bill lists the coupon's award coins.
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_personal__balance_view__list));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.joined(activity).contains("+100"));
        assertEquals(-2, WebApiServer.get(port).users.useVoucher(code));
    }

    @Test
    public void theBillListsEachRecordOnceAndNoPageCountWhenItFitsOnePage() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("bob", "secret");
        WebApiServer.get(port).users.addAward("bob", 1, 30, "Task 1");
        WebApiServer.get(port).users.addAward("bob", 2, 30, "Task 2");
        EInkReaderActivity activity = ReaderScreens.open("eink/charge", null);
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_personal__balance_view__list));

        List<String> texts = ReaderScreens.texts(activity);
        for (int i = 1; i <= 2; i++) {
            String coins = "+" + ReaderScreens.s(R.string.eink_personal__shared__unit_reward, String.valueOf(i));
            assertEquals(texts.toString(), 1, Collections.frequency(texts, coins));
            assertEquals(texts.toString(), 1, Collections.frequency(texts, "Task " + i));
        }
        // Two records fit the screen: the page seeker (which counts the pages) stays hidden.
        TextView pages = activity.findViewById(com.evlerio.readerbase.R.id.general__list_view__page_num);
        assertFalse(pages.getText().toString(), pages.isShown());
    }
}
