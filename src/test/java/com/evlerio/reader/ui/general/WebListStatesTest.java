package com.evlerio.reader.ui.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.evlerio.readercore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.WebApiServer;

/**
 * A web list (the coin bill, eink/charge -> 账单) says when it has nothing to show and when it could not load;
 * its refresh loads it again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebListStatesTest {

    @Test
    public void aWebListShowsItsEmptyAndErrorStatesAndRefreshLoadsAgain() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("bob", "secret");
        EInkReaderActivity charge = ReaderScreens.open("eink/charge", null);
        String empty = charge.getString(R.string.general__shared__web_list_empty);
        String refresh = charge.getString(R.string.common__error_view__refresh);

        ReaderScreens.tap(charge, "账单");
        assertTrue(ReaderScreens.joined(charge), ReaderScreens.texts(charge).contains(empty));

        WebApiServer.stop(port);
        EInkReaderActivity offline = ReaderScreens.open("eink/charge", null);
        ReaderScreens.tap(offline, "账单");
        assertTrue(ReaderScreens.joined(offline), ReaderScreens.texts(offline).contains(refresh));
        assertFalse(ReaderScreens.joined(offline), ReaderScreens.texts(offline).contains(empty));

        WebApiServer.start(port);
        WebApiServer.get(port).users.addAward("bob", 5, 30, "Daily sign-in");
        ReaderScreens.tap(offline, refresh);
        assertFalse(ReaderScreens.joined(offline), ReaderScreens.texts(offline).contains(refresh));
        assertTrue(ReaderScreens.joined(offline), ReaderScreens.texts(offline).contains("Daily sign-in"));
    }

    @Test
    public void aPullDownAfterAFailedFirstLoadLoadsTheFirstPage() throws Exception {
        int port = ReaderScreens.startApp();
        ReaderScreens.login("bob", "secret");
        WebApiServer.stop(port);
        EInkReaderActivity charge = ReaderScreens.open("eink/charge", null);
        String refresh = charge.getString(R.string.common__error_view__refresh);
        ReaderScreens.tap(charge, "账单");
        assertTrue(ReaderScreens.joined(charge), ReaderScreens.texts(charge).contains(refresh));

        WebApiServer.start(port);
        WebApiServer.get(port).users.addAward("bob", 5, 30, "Daily sign-in");
        // What letting go of a pulled-down list does.
        shownList(charge.getWindow().getDecorView()).refresh();
        ReaderScreens.settle();
        assertTrue(ReaderScreens.joined(charge), ReaderScreens.texts(charge).contains("Daily sign-in"));
    }

    /** A discovery list review's book score of 3.0 shows as 3.0, rounded to one decimal. */
    @Test
    public void aDiscoveryScoreKeepsItsOneDecimal() throws Exception {
        ReaderScreens.startApp();
        assertEquals(3.0f, com.evlerio.reader.ui.discovery.DiscoveryItem.fromJsonAndType(new org.json.JSONObject("{\"book_score\":3.0}"), "comment").getScore(), 0f);
    }

    private static DkWebListView shownList(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof DkWebListView) {
            return (DkWebListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DkWebListView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
