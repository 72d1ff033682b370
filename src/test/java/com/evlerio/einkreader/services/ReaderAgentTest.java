package com.evlerio.einkreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.ReadingPosition;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.IDkAccountService;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Home asks the reader process over AIDL, through DkClientFactory as home does, and gets the reader's books. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderAgentTest {

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 10 && ref.get() == null; i++) {
            AppHarness.settle();
        }
        return ref.get();
    }

    @Test
    public void homeGetsTheReadersBooksOverAidl() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.pointAtWebApi();
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        AppHarness.settle();
        for (int i = 0; i < 10 && DkClientFactory.get() == null; i++) {
            AppHarness.settle();
        }

        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        dir.mkdirs();
        File txt = new File(dir, "Harbour Notes.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("The boats came in at dusk.\nThe harbour was quiet.\n".getBytes(StandardCharsets.UTF_8));
        }
        String id = DkUtils.calcUniversalBookId(txt.getAbsolutePath());

        AtomicReference<Boolean> synced = new AtomicReference<>();
        DkClientFactory.get().getShelfClient().syncBooksFromPath(
                Collections.singletonList(id + "," + txt.getAbsolutePath()), synced::set);
        assertEquals(Boolean.TRUE, await(synced));

        // The reader's own shelf holds the book now; a reading position of 99.6% is stored for it.
        AtomicReference<Book> book = new AtomicReference<>();
        AppHarness.inReaderProcess(() -> {
            book.set(Bookshelf.get().findBookByUuid(id));
            book.get().setReadingPosition(new ReadingPosition(BookFormat.TXT, "{\"anchor\":{},\"percent\":99.6}"));
        });
        assertNotNull(book.get());

        AtomicReference<List<ShelfBaseItem>> books = new AtomicReference<>();
        DkClientFactory.get().getShelfClient().queryAllBooks(books::set);
        ShelfBookItem found = null;
        for (ShelfBaseItem item : await(books)) {
            if (item instanceof ShelfBookItem && ((ShelfBookItem) item).bookId.getValidBookId().equals(id)) {
                found = (ShelfBookItem) item;
            }
        }
        assertNotNull(String.valueOf(books.get()), found);
        assertTrue(found.title, found.title.startsWith("Harbour Notes"));
        // Home shows "%.0f%%" of this value: 99.6% read shows as 100%, not 99%.
        assertEquals(99.6f, found.progress, 0.001f);

        IDkAccountService account = DkClientFactory.get().getAccountService();
        assertNotNull(account);
    }
}
