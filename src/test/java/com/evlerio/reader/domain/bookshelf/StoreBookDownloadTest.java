package com.evlerio.reader.domain.bookshelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.einkreader.services.ShelfAgentImpl;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.services.ShelfBookItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** R18/H11: a store book added from its detail page downloads into its file when the shelf asks, and shows downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreBookDownloadTest {
    private static final String FREE_BOOK = "6c3f9d4b2e5a7f0d1b8c43e5f6071829";

    private static byte[] fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static ShelfBookItem item(ShelfAgentImpl agent) {
        return (ShelfBookItem) agent.queryShelfBookItem(Collections.singletonList(new ShelfBookId(FREE_BOOK, FREE_BOOK))).get(0);
    }

    @Test
    public void storeBookDownloadsIntoItsFileOnTheShelf() throws Exception {
        ReaderRun.start();
        String base = "http://127.0.0.1:" + ReaderRun.port;
        // The book's JSON as the detail page hands it to the shelf (home's StoreHttpService.getBookDetailString).
        String json = new JSONObject(new String(fetch(base + "/store/v0/android/book/" + FREE_BOOK),
                StandardCharsets.UTF_8)).getJSONObject("book").toString();
        ShelfAgentImpl agent = new ShelfAgentImpl();

        assertTrue(agent.addBookToShelf(json));
        Book book = Bookshelf.get().findBookByUuid(FREE_BOOK);
        assertEquals(0, item(agent).state);
        assertTrue(!book.getBookFile().exists());

        agent.requestDownloadBookItem(new ShelfBookId(FREE_BOOK, FREE_BOOK));
        ReaderRun.settleUntil(() -> book.getBookState() == BookState.NORMAL);

        assertEquals(BookState.NORMAL, book.getBookState());
        assertArrayEquals(fetch(base + "/files/book/" + FREE_BOOK + ".epub"),
                Files.readAllBytes(book.getBookFile().toPath()));
        assertEquals(2, item(agent).state);
    }

    @Test
    public void aFileIsPulledFromTheNextAddressWhenAHostCannotBeResolved() throws Exception {
        ReaderRun.start();
        String base = "http://127.0.0.1:" + ReaderRun.port;
        String json = new JSONObject(new String(fetch(base + "/store/v0/android/book/" + FREE_BOOK),
                StandardCharsets.UTF_8)).getJSONObject("book").toString();
        assertTrue(new ShelfAgentImpl().addBookToShelf(json));
        DkBook book = (DkBook) Bookshelf.get().findBookByUuid(FREE_BOOK);
        File file = new File(DkApp.get().getCacheDir(), "pulled.epub");
        String httpUris = "http://nohost.invalid/book.epub\n" + base + "/files/book/" + FREE_BOOK + ".epub";
        FutureTask<PullFileResult> pull = new FutureTask<>(() -> book.pullFile(Uri.fromFile(file).toString(),
                null, -1, httpUris, new HashMap<>(), null, null, null).get());
        new Thread(pull).start();
        assertEquals(0, pull.get(60, TimeUnit.SECONDS).errorCode);
    }
}
