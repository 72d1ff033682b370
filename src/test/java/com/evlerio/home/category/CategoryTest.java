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
}
