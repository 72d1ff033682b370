package com.evlerio.home.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlerio.home.store.StoreScreensAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H9: the category tab and a category's book list with sort and sub-category. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CategoryTest {
    @Test
    public void categoryTabOpensTheCategorysBooks() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tap(home, "分类");
        List<String> texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("文学"));
        assertTrue(texts.toString(), texts.contains("科普"));

        StoreScreensAccess.tap(home, "文学");
        texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_LAKE).title));
        assertTrue(texts.toString(), !texts.contains(server.catalog.item(Catalog.B_STARS).title));
        // A row is one book: its title beside its cover (not under it) and above its author.
        android.view.View title = com.evlerio.testing.ViewTexts.findText(home.getWindow().getDecorView(), server.catalog.item(Catalog.B_LAKE).title), row = (android.view.View) title.getParent().getParent();
        assertTrue(StoreScreensAccess.rect(title).left >= StoreScreensAccess.rect(row.findViewById(com.evlerio.home.R.id.store__list__common_item_view_cover)).right && StoreScreensAccess.rect(title).bottom <= StoreScreensAccess.rect(row.findViewById(com.evlerio.home.R.id.store__list_cell__author_label)).top);
    }

    @Test
    public void gridStandsUnderTheGroupsAndAnEmptyCategorySaysSo() throws Exception {
        StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tap(home, "分类");
        android.view.View tabs = home.findViewById(com.evlerio.home.R.id.category__main__tab_content_view);
        android.view.View grid = home.findViewById(com.evlerio.home.R.id.category__main__tab_item_content_view);
        assertTrue(tabs.getBottom() + " " + grid.getTop(), grid.getTop() - tabs.getBottom() < tabs.getHeight());

        // 成功励志 holds no book on the server: its list says so.
        StoreScreensAccess.tap(home, "成功励志");
        List<String> texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("暂无内容"));
    }

    @Test
    public void sortAndSubCategoryReloadTheList() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        Activity home = StoreScreensAccess.startHomeScreen();
        StoreScreensAccess.tap(home, "分类");
        StoreScreensAccess.tap(home, "文学");
        home.findViewById(com.evlerio.home.R.id.category__book_list__show_menu).performClick();
        StoreScreensAccess.settle();
        // The menu lies over the list: opaque, its entries side by side.
        android.view.View menu = (android.view.View) home.findViewById(com.evlerio.home.R.id.category_list__sub_menu_content_a).getParent();
        assertEquals(0xFF, android.graphics.Color.alpha(((android.graphics.drawable.ColorDrawable) menu.getBackground()).getColor()));
        android.view.View decor = home.getWindow().getDecorView();
        assertTrue(com.evlerio.testing.ViewTexts.findText(decor, "最新").getLeft() >= com.evlerio.testing.ViewTexts.findText(decor, "最热").getRight());
        StoreScreensAccess.tap(home, "最新");

        // The category's books, newest first, as the server dates them.
        List<Catalog.Item> newest = Catalog.sorted(server.catalog.inCategory(1),
                java.util.Comparator.comparingLong((Catalog.Item i) -> -i.updated));
        List<String> texts = StoreScreensAccess.windowTexts(home);
        List<String> shown = new java.util.ArrayList<>();
        for (String text : texts) {
            for (Catalog.Item item : newest) {
                if (item.title.equals(text)) {
                    shown.add(text);
                }
            }
        }
        List<String> expected = new java.util.ArrayList<>();
        for (Catalog.Item item : newest) {
            expected.add(item.title);
        }
        // The first page holds as many rows as its height fits; those come newest first.
        assertTrue(shown.toString(), shown.size() > 1);
        assertEquals(expected.subList(0, shown.size()), shown);

        StoreScreensAccess.tap(home, "散文");
        texts = StoreScreensAccess.windowTexts(home);
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_GARDEN).title));
        assertTrue(texts.toString(), !texts.contains(server.catalog.item(Catalog.B_LAKE).title));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aCategorysPageCountFollowsItsWholeRowsAndEveryBookShows() throws Exception {
        WebApiServer server = StoreScreensAccess.startHome();
        // 散文 gets two books more (the last one 纸船): three books, two whole rows a page (text measured as drawn).
        addBook(server, "a1b2c3d4e5f60718293a4b5c6d7e8f90", "晚风", 300);
        addBook(server, "b2c3d4e5f60718293a4b5c6d7e8f9001", "纸船", 1);
        Activity home = StoreScreensAccess.startHomeScreen();
        for (String text : new String[]{"分类", "文学", "菜单", "散文", "收起"}) {
            android.view.View view = com.evlerio.testing.ViewTexts.findText(home.getWindow().getDecorView(), text);
            android.graphics.Rect at = StoreScreensAccess.rect(view);
            finger(home, at.centerX(), at.centerY(), at.centerX(), at.centerY());
        }
        android.widget.TextView num = home.findViewById(com.evlerio.readerbase.R.id.general__list_view__page_num);
        assertEquals("1/2", num.getText().toString());
        android.graphics.Rect list = StoreScreensAccess.rect(((android.view.ViewGroup) num.getParent().getParent()).getChildAt(0));
        finger(home, list.centerX(), list.bottom - 40, list.centerX(), list.top + 40);
        assertEquals("2/2", num.getText().toString());
        android.view.View boat = com.evlerio.testing.ViewTexts.findText(home.getWindow().getDecorView(), "纸船");
        assertTrue(StoreScreensAccess.windowTexts(home).toString(), boat != null && list.contains(StoreScreensAccess.rect(boat)));
    }

    /** A book of the stand-in's catalogue in 散文 (102), as 城市菜园 but for its id, title and heat. */
    private static void addBook(WebApiServer server, String id, String title, int hot) throws Exception {
        Catalog.Item g = server.catalog.item(Catalog.B_GARDEN);
        java.lang.reflect.Constructor<?> make = Catalog.Item.class.getDeclaredConstructors()[0];
        make.setAccessible(true);
        server.catalog.items.put(id, (Catalog.Item) make.newInstance(g.kind, id, title, g.authorLine(), g.summary, 102,
                g.price, g.newPrice, g.vip, g.score, g.scoreCount, hot, g.updated, g.finish, g.teen, g.color,
                String.join(",", g.tags), g.publisher, g.authorIntro));
    }

    /** A finger put down at (x0, y0), moved to (x1, y1) and lifted. */
    private static void finger(Activity activity, float x0, float y0, float x1, float y1) throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10 * i, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        StoreScreensAccess.settle();
    }
}
