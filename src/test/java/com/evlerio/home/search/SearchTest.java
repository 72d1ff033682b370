package com.evlerio.home.search;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evlerio.home.R;
import com.evlerio.home.store.StoreScreensAccess;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H10: search from the store tab: hot words, a typed query's store results, the history. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {
    private static void search(Activity home, String key) throws Exception {
        EditText input = home.findViewById(R.id.search__input_view);
        input.setText(key);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StoreScreensAccess.settle();
    }

    @Test
    public void typedQueryShowsStoreResultsAndHotWords() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tapIn(home.findViewById(R.id.store__content__header_view), "搜索");
        List<String> texts = StoreScreensAccess.texts(home.findViewById(R.id.search__main_view__hot));
        assertTrue(texts.toString(), texts.contains(server.catalog.hotWords.get(0)));

        search(home, "灯塔");
        texts = StoreScreensAccess.texts(home.findViewById(R.id.search__main_view__store_book_view));
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_LAKE).title));
        assertTrue(texts.toString(), !texts.contains(server.catalog.item(Catalog.B_CLOCK).title));
    }

    @Test
    public void historyKeepsTheLatestQueryFirst() throws Exception {
        StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tapIn(home.findViewById(R.id.store__content__header_view), "搜索");
        search(home, "灯塔");
        search(home, "钟表");
        search(home, "灯塔");
        search(home, "");
        List<String> history = StoreScreensAccess.texts(home.findViewById(R.id.search__main_view__history_view));
        assertTrue(history.toString(), history.indexOf("灯塔") == 0 && history.indexOf("钟表") == 1);
        assertTrue(history.toString(), history.lastIndexOf("灯塔") == 0);
    }
}
