package com.evlerio.home.bookdetail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.evlerio.home.R;
import com.evlerio.home.store.StoreScreensAccess;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H11: the card a long press on a shelf book opens, and its actions, with the reader's process beside home. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class BookCardActionTest {
    private static File putBook(String name) throws Exception {
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Books");
        folder.mkdirs();
        File file = new File(folder, name + ".txt");
        java.nio.file.Files.write(file.toPath(), "The boats came in at dusk.\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            StoreScreensAccess.settle();
        }
    }

    private static Activity shelfWith(String title) throws Exception {
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tap(home, "书架");
        waitFor(() -> StoreScreensAccess.windowTexts(home).contains(title));
        return home;
    }

    @Test
    public void longPressedBookCardDeletesTheBook() throws Exception {
        StoreScreensAccess.startHomeAndReader();
        File file = putBook("Harbour Notes");
        Activity home = shelfWith("Harbour Notes");
        StoreScreensAccess.longPress(home, "Harbour Notes");
        List<String> texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("TXT"));

        StoreScreensAccess.tap(home, "删除");
        // The confirm dialog's OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.general__tips_confirm).performClick();
        waitFor(() -> !file.exists());
        assertFalse(file.exists());
        waitFor(() -> !StoreScreensAccess.windowTexts(home).contains("Harbour Notes"));
        assertFalse(StoreScreensAccess.windowTexts(home).contains("Harbour Notes"));
    }

    @Test
    public void bookCardMovesTheBookIntoANewCategory() throws Exception {
        StoreScreensAccess.startHomeAndReader();
        File file = putBook("Night Train");
        Activity home = shelfWith("Night Train");
        StoreScreensAccess.longPress(home, "Night Train");
        StoreScreensAccess.tap(home, "移动");
        // No category yet: the name box for a new one.
        Dialog box = ShadowDialog.getLatestDialog();
        ((TextView) box.findViewById(R.id.shelf__add_category__input)).setText("Travel");
        box.findViewById(R.id.shelf__add_category__confirm).performClick();
        File moved = new File(file.getParentFile(), "Travel/Night Train.txt");
        waitFor(moved::exists);
        assertTrue(moved.exists());
        assertFalse(file.exists());
        waitFor(() -> StoreScreensAccess.windowTexts(home).contains("Travel"));
        assertTrue(StoreScreensAccess.windowTexts(home).toString(), StoreScreensAccess.windowTexts(home).contains("Travel"));
    }

    @Test
    public void storeBookCardShowsTheDetailPageAndDownloadsTheBook() throws Exception {
        WebApiServer server = StoreScreensAccess.startHomeAndReader();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tap(home, book.title);
        StoreScreensAccess.tap(home, "加入书架");
        home.onBackPressed();
        StoreScreensAccess.tap(home, "书架");
        waitFor(() -> StoreScreensAccess.windowTexts(home).contains(book.title));

        StoreScreensAccess.longPress(home, book.title);
        StoreScreensAccess.tap(home, "查看详情");
        List<String> detail = StoreScreensAccess.windowTexts(home);
        assertTrue(detail.toString(), detail.contains("书籍详情") && detail.contains(book.authorLine()));
        home.onBackPressed();
        StoreScreensAccess.settle();

        StoreScreensAccess.longPress(home, book.title);
        StoreScreensAccess.tap(home, "未下载");
        Book[] onShelf = new Book[1];
        waitFor(() -> {
            try {
                AppHarness.inReaderProcess(() -> onShelf[0] = Bookshelf.get().findBookByUuid(book.id));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return onShelf[0] != null && new File(onShelf[0].getBookPath()).isFile();
        });
        assertNotNull(onShelf[0]);
        assertTrue(onShelf[0].getBookPath(), new File(onShelf[0].getBookPath()).isFile());
        StoreScreensAccess.longPress(home, book.title);
        assertTrue(StoreScreensAccess.windowTexts(home).contains("已下载"));
    }
}
