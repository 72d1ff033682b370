package com.evlerio.home.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.kernel.DkUtils;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** H3 and H4: the shelf tab shows the reader's books over AIDL, kept in step with the files under Books/ and Download/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class ShelfTabTest {

    /** Home after consent, with the reader's process up beside it, as the system runs them. */
    static Context startHomeAndReader() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        AppHarness.pointAtWebApi();
        return app;
    }

    static File putBook(String dir, String name) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((name + "\nThe boats came in at dusk.\nThe harbour was quiet.\n").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Settles until the shelf shows (or stops showing) this text. */
    static boolean shelfShows(DkHomeActivity activity, String text, boolean shown) throws Exception {
        for (int i = 0; i < 15; i++) {
            boolean now = false;
            for (String t : HomeScreens.texts(HomeScreens.content(activity))) {
                now |= t.startsWith(text);
            }
            if (now == shown) {
                return true;
            }
            AppHarness.settle();
        }
        return false;
    }

    @Test
    public void booksPutUnderBooksOrDownloadShowOnTheShelfAndOpenTheReader() throws Exception {
        startHomeAndReader();
        File book = putBook("Books", "Harbour Notes.txt");
        putBook(Environment.DIRECTORY_DOWNLOADS, "Night Train.txt");

        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "书架");

        assertTrue(HomeScreens.contentShows(activity, ShelfMainView.class));
        assertTrue(shelfShows(activity, "Harbour Notes", true));
        assertTrue(shelfShows(activity, "Night Train", true));

        HomeScreens.touch(activity, "Harbour Notes");

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("evlerio-reader://read/book/" + DkUtils.calcUniversalBookId(book.getAbsolutePath()),
                opened.getDataString());
    }

    @Test
    public void aRemovedFileLeavesTheShelfAtTheNextScan() throws Exception {
        startHomeAndReader();
        File book = putBook("Books", "Lighthouse Log.txt");
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "书架");
        assertTrue(shelfShows(activity, "Lighthouse Log", true));

        assertTrue(book.delete());
        // The shelf scans again each time its tab becomes active.
        HomeScreens.tap(activity, "个人");
        HomeScreens.tap(activity, "书架");

        assertTrue(shelfShows(activity, "Lighthouse Log", false));
        assertFalse(ShareStorage.get(activity).getSDCardFilesMirror().containsValue(book.getAbsolutePath()));
    }

    @Test
    public void eachPageOfTheGridShowsWholeRows() throws Exception {
        startHomeAndReader();
        for (int i = 1; i <= 6; i++) {
            putBook("Books", "Book " + i + ".txt");
        }
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "书架");
        assertTrue(shelfShows(activity, "Book 6", true));
        android.view.View grid = com.evlerio.testing.ViewTexts.findText(activity.getWindow().getDecorView(), "Book 6");
        while (!(grid instanceof com.evlerio.core.ui.GridItemsView)) {
            grid = (android.view.View) grid.getParent();
        }
        // The pager turns a page of the grid's height at a time: no cell runs past a page's end.
        com.evlerio.core.ui.GridItemsView pages = (com.evlerio.core.ui.GridItemsView) grid;
        assertTrue(pages.getContentHeight() > pages.getHeight());
        for (int i = 0; i < pages.getItemCount(); i++) {
            android.graphics.Rect cell = pages.getItemBounds(i);
            assertEquals(cell.toString(), cell.top / pages.getHeight(), (cell.bottom - 1) / pages.getHeight());
        }
    }

    @Test
    public void theShelfStyleSwitchesBetweenGridAndList() throws Exception {
        startHomeAndReader();
        putBook("Books", "Quiet Streets.txt");
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "书架");
        assertTrue(shelfShows(activity, "Quiet Streets", true));
        assertNotNull(HomeScreens.find(activity, ShelfGirdCell.class));

        ShareStorage.get(activity).setShelfStyle(ShelfController.ShelfStyle.LIST_STYLE);
        activity.queryFeature(ShelfFeature.class).resetShelfStyle();
        AppHarness.settle();

        assertNotNull(HomeScreens.find(activity, ShelfListCell.class));
        assertTrue(shelfShows(activity, "Quiet Streets", true));
    }
}
