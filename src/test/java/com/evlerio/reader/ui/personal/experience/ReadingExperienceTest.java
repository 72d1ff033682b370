package com.evlerio.reader.ui.personal.experience;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.cloud.DkUserReadBookManager;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.HashMap;
import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/**
 * R16: the reading experience page (eink/experience) shows the signed-in user's reading statistics; the read history
 * behind it and the purchased tab of my library (eink/cloud) list the user's books.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadingExperienceTest {

    @Test
    public void experienceShowsTheUserAndTheReadingStatistics() throws Exception {
        ReaderScreens.startApp();
        ReaderScreens.login("carol", "secret");

        EInkReaderActivity activity = ReaderScreens.open("eink/experience", null);

        List<String> texts = ReaderScreens.texts(activity);
        System.out.println("EXPERIENCE " + texts);
        assertTrue(texts.toString(), texts.contains("carol"));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("阅读时长", "0时", "读完", "读过", "想法", "0条")));
    }

    @Test
    public void readHistoryAndPurchasedListTheUsersBooks() throws Exception {
        WebApiServer server = WebApiServer.get(ReaderScreens.startApp());
        // Five books read and one bought on another device (nothing here pays: the test marks the order paid).
        String[] read = {Catalog.B_LAKE, Catalog.B_CLOCK, Catalog.B_STARS, Catalog.B_GARDEN, Catalog.B_BRIDGE};
        for (String id : read) {
            server.state.setProgress("hank", id, new HashMap<>());
        }
        server.state.addOrder("hank", Catalog.B_SALT, "", 100).status = "paid";
        server.users.addReading("hank", Catalog.B_LAKE, 5400, 10);
        ReaderScreens.login("hank", "secret");

        // The page counts every book the history lists, not only the one with reading time.
        EInkReaderActivity activity = ReaderScreens.open("eink/experience", null);
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).containsAll(java.util.Arrays.asList("1时", "5本")));
        ReaderScreens.touch(activity, ReaderScreens.s(R.string.account__personal_experience__more));
        List<String> texts = ReaderScreens.texts(activity);
        assertTrue(texts.toString(), texts.contains("最近阅读"));
        for (String id : read) {
            assertTrue(texts.toString(), texts.contains(server.catalog.item(id).title));
        }
        // A row shows the book's name beside its cover, not under it with no height.
        android.view.View name = com.evlerio.testing.ViewTexts.findText(activity.getWindow().getDecorView(), server.catalog.item(Catalog.B_LAKE).title);
        android.view.View cover = ((android.view.View) name.getParent()).findViewById(R.id.personal__reading_history__item_view__cover);
        int[] nameAt = new int[2];
        int[] coverAt = new int[2];
        name.getLocationInWindow(nameAt);
        cover.getLocationInWindow(coverAt);
        assertTrue(nameAt[0] + " " + coverAt[0] + "+" + cover.getWidth() + " h" + name.getHeight(),
                name.getHeight() > 0 && nameAt[0] >= coverAt[0] + cover.getWidth() && nameAt[1] < coverAt[1] + cover.getHeight());

        EInkReaderActivity library = ReaderScreens.open("eink/cloud", null);
        ReaderScreens.tap(library, "已购");
        assertTrue(ReaderScreens.joined(library), ReaderScreens.texts(library).contains(server.catalog.item(Catalog.B_SALT).title));
    }

    @Test
    public void booksTakenOutOfTheHistoryLeaveThePage() throws Exception {
        WebApiServer server = WebApiServer.get(ReaderScreens.startApp());
        String[] read = {Catalog.B_LAKE, Catalog.B_CLOCK, Catalog.B_STARS, Catalog.B_GARDEN, Catalog.B_BRIDGE};
        for (String id : read) {
            server.state.setProgress("hank", id, new HashMap<>());
        }
        ReaderScreens.login("hank", "secret");
        EInkReaderActivity activity = ReaderScreens.open("eink/experience", null);
        String more = ReaderScreens.s(R.string.account__personal_experience__more);
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains(more));

        // The user takes all but the first book out of the reading history; the page lists the one left.
        for (int i = 1; i < read.length; i++) {
            DkUserReadBookManager.get().removeBook(read[i], new DkUserReadBookManager.RemoveBookHandler() {
                public void onRemoveBookStarted() {
                }

                public void onRemoveBookOk() {
                }

                public void onRemoveBookError(String error) {
                    throw new AssertionError(error);
                }
            });
            ReaderScreens.settle();
        }
        List<String> texts = ReaderScreens.texts(activity);
        assertTrue(texts.toString(), texts.contains(server.catalog.item(read[0]).title));
        assertFalse(texts.toString(), texts.contains(more));
        for (int i = 1; i < read.length; i++) {
            assertFalse(texts.toString(), texts.contains(server.catalog.item(read[i]).title));
        }
    }
}
