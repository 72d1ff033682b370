package com.evlerio.home.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.evlerio.home.R;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H7: a book's detail page from the store feed: its facts, cover and similar books, read or trial, favourite and table of contents. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreDetailTest {
    @Test
    public void detailShowsTheBookItsCoverAndSimilarBooksAndKeepsTheFavourite() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreens.startHomeScreen();
        StoreScreens.tap(home, book.title);

        List<String> texts = StoreScreens.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("书籍详情"));
        assertTrue(texts.toString(), texts.contains(book.authorLine()));
        assertTrue(texts.toString(), texts.contains(String.format("%.1f 元", book.newPrice / 100.0)));
        assertTrue(texts.toString(), texts.contains(book.tags[0]));
        assertTrue(texts.toString(), texts.contains("试读"));

        android.widget.ImageView cover = home.findViewById(R.id.detail__detail_main__book_cover);
        for (int i = 0; i < 10 && cover.getDrawable() == null; i++) {
            StoreScreens.settle();
        }
        assertNotNull(cover.getDrawable());
        // The header lies above the cover; the body scrolls down to the similar books.
        assertTrue(StoreScreens.rect(home.findViewById(R.id.general__page_back)).bottom <= StoreScreens.rect(cover).top);
        View body = home.findViewById(R.id.store__store_detail__related_book_views);
        while (!(body instanceof android.widget.ScrollView)) {
            body = (View) body.getParent();
        }
        body.scrollTo(0, ((android.view.ViewGroup) body).getChildAt(0).getHeight() - body.getHeight());
        StoreScreens.settle();
        android.graphics.Rect shown = new android.graphics.Rect();
        View relatedView = home.findViewById(R.id.store__store_detail__related_book_views);
        assertTrue(relatedView.getGlobalVisibleRect(shown) && shown.height() == relatedView.getHeight());

        List<String> related = StoreScreens.texts(home.findViewById(R.id.store__store_detail__related_book_views));
        assertFalse(related.toString(), related.isEmpty());
        List<String> otherBooks = new java.util.ArrayList<>();
        for (Catalog.Item item : server.catalog.byKind(Catalog.Kind.BOOK)) {
            if (item != book) {
                otherBooks.add(item.title);
            }
        }
        assertTrue(related.toString(), otherBooks.contains(related.get(0)));

        StoreScreens.signIn("u100", "tok100");
        View fav = home.findViewById(R.id.home_store__store_detail__fav);
        fav.performClick();
        StoreScreens.settle();
        assertTrue(server.state.favourites("u100").contains(book.id));
        assertTrue(fav.isSelected());
        fav.performClick();
        StoreScreens.settle();
        assertFalse(server.state.favourites("u100").contains(book.id));
    }

    @Test
    public void tableOfContentsListsTheChapters() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreens.startHomeScreen();
        StoreScreens.tap(home, book.title);
        StoreScreens.tap(home, "查看目录（已完结）");
        List<String> texts = StoreScreens.windowTexts(home);
        for (Catalog.Chapter chapter : book.chapters) {
            assertTrue(texts.toString(), texts.contains(chapter.title));
        }
        // Its 返回 lies above the chapter list.
        View pager = home.findViewById(R.id.book_catalog__list_pager);
        View back = ((View) pager.getParent()).findViewById(R.id.general__page_back);
        assertTrue(StoreScreens.rect(back).bottom <= StoreScreens.rect(pager).top);
    }

    /** One right drag on the contents page closes it alone: the detail under it stays. */
    @Test
    public void oneRightDragOnTheContentsClosesOnlyTheContents() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreens.startHomeScreen();
        StoreScreens.tap(home, book.title);
        StoreScreens.tap(home, "查看目录（已完结）");
        StoreScreens.dragRight(home);
        List<String> texts = StoreScreens.windowTexts(home);
        assertFalse(texts.toString(), texts.contains(book.chapters.get(0).title));
        assertTrue(texts.toString(), texts.contains("书籍详情") && texts.contains("查看目录（已完结）"));
    }

    @Test
    public void authorWordShowsTheAuthorsIntroUnderItsTitle() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreens.startHomeScreen();
        StoreScreens.tap(home, book.title);
        StoreScreens.tap(home, "作者");
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View body = dialog.findViewById(R.id.store__show_message__content_view);
        assertTrue(StoreScreens.rect(dialog.findViewById(R.id.store__show_message__title_view)).bottom <= StoreScreens.rect(body).top);
        // The body is a paged text view: its list holds the text's page and shows it.
        while (!(body instanceof com.evlerio.core.ui.ItemsView)) {
            body = ((android.view.ViewGroup) body).getChildAt(0);
        }
        com.evlerio.core.ui.ItemsView pages = (com.evlerio.core.ui.ItemsView) body;
        assertEquals(book.authorIntro, pages.getAdapter().getItem(0));
        assertTrue(pages.getChildCount() > 0 && pages.getChildAt(0).getHeight() > 0);
    }

    @Test
    public void trialReadOpensTheBookInTheReader() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreens.startHomeScreen();
        StoreScreens.tap(home, book.title);
        // Not bought: the button offers a trial read.
        StoreScreens.tap(home, "试读");

        Intent opened = null;
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getData() != null) {
                opened = next;
            }
        }
        assertNotNull(opened);
        assertEquals("evlerio-reader://read/book/" + book.id, opened.getDataString());
        ResolveInfo reader = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0);
        assertEquals(com.evlerio.einkreader.EInkReadingActivity.class.getName(), reader.activityInfo.name);
    }

    @Test
    public void reviewsWordOpensTheBooksComments() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        server.state.addComment(Catalog.B_LAKE, null, "u300", "", "写得真好", 5);
        Activity home = StoreScreens.startHomeScreen();
        StoreScreens.tap(home, server.catalog.item(Catalog.B_LAKE).title);
        StoreScreens.tap(home, "书评");
        List<String> texts = StoreScreens.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("写得真好"));
    }
}
