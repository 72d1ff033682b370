package com.evlerio.reader.ui.personal.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;

/** R14: the purchase flow (eink/purchase) as the book detail starts it; the billing stand-in leaves it unpaid. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseTest {

    @Test
    public void buyingABookShowsThePaymentAndEndsUnpaid() throws Exception {
        ReaderScreens.startApp();
        ReaderScreens.login("dave", "secret");

        Intent extras = new Intent();
        extras.putExtra("id", Catalog.B_LAKE);
        extras.putExtra("title", "湖边的灯塔");
        extras.putExtra("multi", true);
        extras.putExtra("chapter", "0");
        EInkReaderActivity activity = ReaderScreens.open("eink/purchase", extras);
        assertTrue(ReaderScreens.texts(activity).toString(), ReaderScreens.texts(activity).contains("价格 1990 书币"));

        ReaderScreens.tap(activity, ReaderScreens.s(com.evlerio.einkreader.R.string.account__payment__pay_with_coins));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
