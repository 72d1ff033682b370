package com.evlerio.home.search;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlerio.home.R;
import com.evlerio.home.store.StoreScreensAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H10: a typed query's shelf results: the reader's own books beside the store's, with the reader's process up. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchShelfTest {
    @Test
    public void typedQueryShowsShelfResultsBesideTheStores() throws Exception {
        WebApiServer server = StoreScreensAccess.startHomeAndReader();
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Books");
        folder.mkdirs();
        java.nio.file.Files.write(new java.io.File(folder, "灯塔手记.txt").toPath(),
                "The boats came in at dusk.\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Activity home = StoreScreensAccess.startHomeScreen();
        // The shelf tab learns the books on the device.
        StoreScreensAccess.tap(home, "书架");
        for (int i = 0; i < 10 && !StoreScreensAccess.windowTexts(home).contains("灯塔手记"); i++) {
            StoreScreensAccess.settle();
        }
        StoreScreensAccess.tap(home, "书城");
        StoreScreensAccess.tapIn(home.findViewById(R.id.store__content__header_view), "搜索");
        SearchTest.search(home, "灯塔");
        List<String> texts = StoreScreensAccess.texts(home.findViewById(R.id.search__main_view__shelf_book_view));
        assertTrue(texts.toString(), texts.contains("灯塔手记"));
        texts = StoreScreensAccess.texts(home.findViewById(R.id.search__main_view__store_book_view));
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_LAKE).title));
    }
}
