package com.evlerio.home.search;

import static org.junit.Assert.assertEquals;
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

/** H10: search from the store tab: hot words, a typed query's store results, the history, voice input, more results. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {
    static void search(Activity home, String key) throws Exception {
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
        // The words keep a gap between them.
        android.view.ViewGroup words = home.findViewById(R.id.search__main_view__history_view);
        assertTrue(words.getChildAt(1).getLeft() > words.getChildAt(0).getRight());
    }

    @Test
    public void voiceInputSearchesWhatWasHeard() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tapIn(home.findViewById(R.id.store__content__header_view), "搜索");
        // The words the speech service hears while the button is held.
        com.xiaomi.ai.android.core.Engine.setRecognizedText("灯塔");
        View mic = home.findViewById(R.id.search__main_view__xiaoai_icon);
        long now = android.os.SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        StoreScreensAccess.settle();
        mic.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1500, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        StoreScreensAccess.settle();
        com.xiaomi.ai.android.core.Engine.setRecognizedText(null);

        assertEquals("灯塔", ((EditText) home.findViewById(R.id.search__input_view)).getText().toString());
        List<String> texts = StoreScreensAccess.texts(home.findViewById(R.id.search__main_view__store_book_view));
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_LAKE).title));
    }

    @Test
    public void moreResultsListsTheHitsBeyondTheFirstFour() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tapIn(home.findViewById(R.id.store__content__header_view), "搜索");
        search(home, "的");
        View store = home.findViewById(R.id.search__main_view__store_book_view);
        List<String> grid = StoreScreensAccess.texts(store);
        // The fifth hit as the server orders its catalogue: not among the four cells, shown in the list.
        String fifth = null;
        int hits = 0;
        for (Catalog.Item item : server.catalog.items.values()) {
            if (item.title.contains("的") || item.summary.contains("的") || item.authorLine().contains("的")
                    || String.join(",", item.tags).contains("的")) {
                if (++hits == 5) {
                    fifth = item.title;
                }
            }
        }
        assertTrue(String.valueOf(hits), fifth != null && !grid.contains(fifth));
        store.findViewById(R.id.search__gird_view__browse_books).performClick();
        StoreScreensAccess.settle();
        List<String> texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains(fifth));
        // A hit's title lies beside its cover, not under it.
        View title = com.evlerio.testing.ViewTexts.findText(home.getWindow().getDecorView(), fifth);
        View row = title;
        while (row.findViewById(R.id.shelf__list_cell__book_cover) == null) {
            row = (View) row.getParent();
        }
        android.graphics.Rect cover = StoreScreensAccess.rect(row.findViewById(R.id.shelf__list_cell__book_cover));
        assertTrue(StoreScreensAccess.rect(title).left >= cover.right && StoreScreensAccess.rect(title).top < cover.bottom);
        // 返回 and the query in one row above the list.
        while ((title = row.findViewById(R.id.general__page_title)) == null) row = (View) row.getParent();
        android.graphics.Rect back = StoreScreensAccess.rect(row.findViewById(R.id.general__page_back)), head = StoreScreensAccess.rect(title);
        assertTrue(back + " " + head, back.bottom <= cover.top && back.right <= head.left && back.top < head.bottom && head.top < back.bottom);
    }

    @Test
    public void backKeyClosesTheSearchAndOnlyThenEndsTheApp() throws Exception {
        StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tapIn(home.findViewById(R.id.store__content__header_view), "搜索");
        assertTrue(home.findViewById(R.id.search__input_view) != null);
        // Ending the app is System.exit; here it throws instead.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
                if (perm.getName().startsWith("exitVM")) throw new SecurityException(perm.getName());
            }
        };
        System.setSecurityManager(noExit);
        try {
            backKey(home);
            assertTrue(home.findViewById(R.id.search__input_view) == null && !home.isFinishing());
            try {
                backKey(home);
                throw new AssertionError("Back at home did not end the app");
            } catch (SecurityException exit) {
                assertTrue(home.isFinishing());
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static void backKey(Activity activity) throws Exception {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        StoreScreensAccess.settle();
    }
}
