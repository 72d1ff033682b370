package com.evlerio.reader.ui.reading;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.evlerio.einkreader.EInkReadingActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.einkreader.services.ShelfAgentImpl;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.document.txt.TxtDocument;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import webapi.Catalog;
import webapi.State;
import webapi.WebApiServer;

/** R17: a book opened by a signed-in reader turns to the position read on another device; closing a book sends it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudProgressReadingTest {

    @Test
    public void openingABookTakesThePositionReadElsewhere() throws Exception {
        int port = ReaderScreens.startApp();
        assertTrue(ReaderScreens.login("alice", "secret").isFinishing());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append("Line ").append(i).append(" of the log.\n");
        }
        File file = ReadingRun.book("Far Log.txt", text.toString().getBytes(StandardCharsets.UTF_8));

        // Another device read up to line 300 and sent it up.
        String id = DkUtils.calcUniversalBookId(file.getPath());
        new ShelfAgentImpl().syncBookFileToShelfByMap(Collections.singletonList(id + "," + file.getPath()));
        Book other = Bookshelf.get().findBookByUuid(id);
        other.getReadingPosition().mAnchor = TxtDocument.getPointAnchor(text.indexOf("Line 300 "));
        other.getReadingPosition().mPercent = 75f;
        other.flush();
        other.syncUpBookReadingInfo(other.getReadingPosition().mAnchor);
        State state = WebApiServer.get(port).state;
        String user = AccountManager.get().getUserAccount().getAccountUuid();
        ReaderRun.settleUntil(() -> state.progress(user, id) != null);
        Bookshelf.get().removeBook(other, false);

        ReadingFeature reading = ReadingRun.feature(ReadingRun.open(file).get());
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).contains("Line 300 "));
        String page = ReadingRun.pageText(reading);
        assertTrue(page, page.contains("Line 300 "));
    }

    @Test
    public void closingAStoreBookSendsItsPositionAndTimeForAFreshDevice() throws Exception {
        int port = ReaderScreens.startApp();
        assertTrue(ReaderScreens.login("alice", "secret").isFinishing());
        Uri uri = Uri.parse("evlerio-reader://read/book/" + Catalog.B_GARDEN);
        EInkReadingActivity first = ReadingRun.open(EInkReadingActivity.class, uri).get();
        ReadingFeature reading = ReadingRun.feature(first);
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).contains("三月"));
        reading.pageDown();
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(reading)).startsWith("夏"));
        Book book = reading.getReadingBook();
        first.onBackPressed();

        State state = WebApiServer.get(port).state;
        String user = AccountManager.get().getUserAccount().getAccountUuid();
        ReaderRun.settleUntil(() -> state.progress(user, Catalog.B_GARDEN) != null);
        Map<String, Object> sent = state.progress(user, Catalog.B_GARDEN);
        assertTrue(String.valueOf(sent), sent != null && Integer.parseInt(String.valueOf(sent.get("read_time"))) > 0);

        // A fresh device: the book is gone here and opens from the store again, at the chapter read.
        Bookshelf.get().removeBook(book, false);
        ReadingFeature again = ReadingRun.feature(ReadingRun.open(EInkReadingActivity.class, uri).get());
        ReaderRun.settleUntil(() -> String.valueOf(ReadingRun.pageText(again)).startsWith("夏"));
        assertTrue(ReadingRun.pageText(again), ReadingRun.pageText(again).startsWith("夏"));
    }
}
