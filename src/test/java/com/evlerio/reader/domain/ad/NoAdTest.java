package com.evlerio.reader.domain.ad;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.ui.bookshelf.ad.BookshelfAdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.StatsApi;

/**
 * R22: the ad slots (the shelf's banner slot, the reading pages' shopping ad) ask the ad stand-in, which has no ad:
 * nothing is handed out, and asking again gives nothing either.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NoAdTest {

    @Test
    public void slotsAskTheAdServerAndGetNothing() throws Exception {
        List<String> asks = StatsApi.of(ReaderRun.start()).adAsks;

        assertNull(MimoAdManager.get().getAdInfo(BookshelfAdUtils.BOTTOM_ID, 2000, false, false, null));
        assertNull(ShenghuoAdManager.get().getAdInfo());
        ReaderRun.settleUntil(() -> asks.contains("/post/v3") && asks.contains("/hs/ad/shenghuo"));
        assertTrue(asks.toString(), asks.contains("/post/v3"));
        assertTrue(asks.toString(), asks.contains("/hs/ad/shenghuo"));

        assertNull(MimoAdManager.get().getAdInfo(BookshelfAdUtils.BOTTOM_ID, 2000, false, false, null));
        assertNull(ShenghuoAdManager.get().getAdInfo());
    }
}
