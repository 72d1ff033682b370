package com.evlerio.home.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;
import com.evlerio.testing.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import webapi.WebApiServer;

/** H3: the shelf menu's entries: manage (edit mode), my library, Wi-Fi transfer; R20: the net disc's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class ShelfMenuTest {

    @Test
    public void shelfMenuEntriesOpenTheirPages() throws Exception {
        ShelfTabTest.startHomeAndReader();
        DkHomeActivity activity = ShelfEditTest.openShelf();

        ShelfEditTest.click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "WLAN传书");
        Intent wifi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("evlerio-reader://wifi", wifi.getDataString());

        // My library asks a signed-out user to sign in first and opens nothing.
        ShelfEditTest.click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "我的书库");
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started), "eink/cloud".equals(started.getStringExtra("path")));
        }
        assertNotNull(HomeScreens.shownDialog());
        HomeScreens.shownDialog().dismiss();

        ShelfEditTest.click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, "书架管理");
        assertEquals(ShelfMainView.ShelfState.edit, HomeScreens.find(activity, ShelfMainView.class).getShelfState());
    }

    @Test
    public void netDiscPageFetchesThreeChosenFilesAndGoesBackUpAFolder() throws Exception {
        ShelfTabTest.startHomeAndReader();
        DkHomeActivity activity = ShelfEditTest.openShelf();
        ShelfEditTest.click(activity, R.id.home__main_view__menu);
        HomeScreens.tap(activity, activity.getString(R.string.home_personal__book_transfer_view__baidu));
        HomeScreens.touch(activity, "我的书");
        String[] books = {"湖边的灯塔", "钟表匠的女儿", "夜空简史"};
        for (int i = 0; i < 10 && ViewTexts.findText(activity.getWindow().getDecorView(), books[0] + ".epub") == null; i++) {
            AppHarness.settle();
        }
        for (String book : books) {
            HomeScreens.touch(activity, book + ".epub");
        }
        // All three go in one request for their links, and each lands in the net disc's folder on the device.
        ShelfEditTest.click(activity, R.id.netdisc__main_view__download_label);
        for (String book : books) {
            File file = new File(Environment.getExternalStorageDirectory(), "Evlerio/NetDisc/" + book + ".epub");
            for (int i = 0; i < 30 && !file.exists(); i++) {
                AppHarness.settle();
            }
            assertTrue(file.getPath(), file.exists());
        }

        // Back from the folder's last page shows the net disc's root with its one folder.
        HomeScreens.tap(activity, "末页");
        ShelfEditTest.click(activity, R.id.general__page_back);
        List<String> root = HomeScreens.texts(activity.getWindow().getDecorView());
        assertTrue(root.toString(), root.contains("我的书") && !root.contains(books[0] + ".epub"));
        ShelfEditTest.click(activity, R.id.general__page_back);
        for (String book : books) {
            assertTrue(book, ShelfTabTest.shelfShows(activity, book, true));
        }
    }
}
