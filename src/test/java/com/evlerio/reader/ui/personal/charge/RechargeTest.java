package com.evlerio.reader.ui.personal.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import webapi.UserState;
import webapi.WebApiServer;

/**
 * R13, R14: a recharge pack from the balance page (eink/charge) opens a WeChat payment code whose trade stays unpaid;
 * the payment state polling ends when the trade closes unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RechargeTest {

    @Test
    public void aRechargePackShowsItsPaymentCodeAndThePollingEndsUnpaid() throws Exception {
        int port = ReaderScreens.startApp();
        // The reader is on Wi-Fi, as the payment page requires.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ReaderScreens.login("gina", "secret");
        EInkReaderActivity activity = ReaderScreens.open("eink/charge", null);

        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_personal__balance_view__charge));
        String coins = ReaderScreens.s(R.string.eink_personal__shared__coin);
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).containsAll(java.util.Arrays.asList(
                ReaderScreens.s(R.string.eink_personal__shared__unit_yuan, "6"), "600" + coins,
                ReaderScreens.s(R.string.eink_personal__shared__unit_yuan, "30"), "3000" + coins
                        + ReaderScreens.s(R.string.eink_personal__shared__gift) + "300" + ReaderScreens.s(R.string.eink_personal__shared__reward))));

        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_personal__purchase_coin__confirm));
        String order = ReaderScreens.s(R.string.eink_personal__balance_view__charge_result, "6", 600);
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains(order));
        String codeUrl = ReaderScreens.readQrCode(activity, R.id.payment__shared_qr_code);
        UserState.Trade trade = WebApiServer.get(port).users.trade(codeUrl.substring(codeUrl.lastIndexOf('/') + 1));
        assertNotNull(codeUrl, trade);
        assertEquals(600, trade.fee);
        ReaderScreens.settle();

        // The payment app is never paid through this stand-in: the user's coins stay as they were.
        assertEquals(0, WebApiServer.get(port).users.awardBalance("gina"));
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains(order));

        // The code's two hours run out: the polling finds the trade closed and the page tells the payment failed.
        trade.created -= trade.duration;
        String failed = ReaderScreens.s(R.string.account__payment__failed);
        for (int i = 0; i < 5 && !ReaderScreens.texts(activity).contains(failed); i++) {
            ReaderScreens.settle();
        }
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains(failed));
    }
}
