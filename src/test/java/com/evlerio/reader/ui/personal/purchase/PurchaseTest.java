package com.evlerio.reader.ui.personal.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.view.View;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.evlerio.testing.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** R14: the purchase flow (eink/purchase) as the book detail starts it; the billing stand-in leaves it unpaid. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseTest {

    @Test
    public void buyingABookShowsThePaymentAndEndsUnpaid() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("dave", "secret");
        WebApiServer.get(port).users.addAward("dave", 2000, 30, "兑换码");

        EInkReaderActivity activity = ReaderScreens.open("eink/purchase", lake());
        assertTrue(ReaderScreens.texts(activity).toString(), ReaderScreens.texts(activity).contains("价格 1990 书币"));

        ReaderScreens.tap(activity, ReaderScreens.s(com.evlerio.einkreader.R.string.account__payment__pay_with_coins));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aBookDearerThanTheBalanceOffersTheMixedPaymentOnAnOpaquePopup() throws Exception {
        ReaderScreens.startApp();
        ReaderScreens.login("erin", "secret");
        EInkReaderActivity activity = ReaderScreens.open("eink/purchase", lake());
        List<String> texts = ReaderScreens.texts(activity);
        assertTrue(texts.toString(), texts.contains("余额不足，需支付19.9元")
                && !texts.contains(ReaderScreens.s(com.evlerio.einkreader.R.string.account__payment__pay_with_coins)));
        // The popup has a background of its own: what lies under it does not show through.
        View view = ViewTexts.findText(activity.getWindow().getDecorView(), "价格 1990 书币");
        while (view.getBackground() == null) {
            view = (View) view.getParent();
        }
        assertNotSame(activity.getWindow().getDecorView(), view);
    }

    private static Intent lake() {
        Intent extras = new Intent();
        extras.putExtra("id", Catalog.B_LAKE);
        extras.putExtra("title", "湖边的灯塔");
        extras.putExtra("multi", true);
        extras.putExtra("chapter", "0");
        return extras;
    }
}
