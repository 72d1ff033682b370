package com.evlerio.home.bookdetail;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlerio.home.DkHomeApp;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.store.StoreScreensAccess;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H11: the shelf item card shows a shelf book's facts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookCardDetailTest {
    @Test
    public void cardShowsTheBooksFacts() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreensAccess.startHomeScreen();
        // A store book on the shelf, as the shelf agent reports it.
        ShelfBookItem item = new ShelfBookItem.Builder().title(book.title).bookId(new ShelfBookId(book.id, ""))
                .author(book.authorLine()).progress(42f).isDkStoreBook(1).fileSize(2L * 1024 * 1024)
                .bookPath(new java.io.File(DkHomeApp.get().getFilesDir(), book.id + ".epub").getPath()).build();
        DkHomeApp.get().queryFeature(DkHomeFeature.class).showBookDetail(item);
        StoreScreensAccess.settle();
        List<String> texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains(book.title));
        assertTrue(texts.toString(), texts.contains(book.authorLine()));
        // The format from the file, the size from its length; a store book whose file is not here yet.
        assertTrue(texts.toString(), texts.contains("EPUB"));
        assertTrue(texts.toString(), texts.contains("2M"));
        assertTrue(texts.toString(), texts.contains("未下载"));
    }
}
