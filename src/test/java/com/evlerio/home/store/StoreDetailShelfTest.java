package com.evlerio.home.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import com.evlerio.home.R;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;
import webapi.WebApiServer;

/** H7: add to shelf from a book's detail page puts the book in the reader's shelf, over the reader's agent. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreDetailShelfTest {
    @Test
    public void addToShelfPutsTheBookOnTheReadersShelf() throws Exception {
        WebApiServer server = StoreScreens.startHomeAndReader();
        Catalog.Item book = server.catalog.item(Catalog.B_LAKE);
        Activity home = StoreScreens.startHomeScreen();
        // The book's detail page from a search.
        StoreScreens.tapIn(home.findViewById(R.id.store__content__header_view), "搜索");
        android.widget.EditText input = home.findViewById(R.id.search__input_view);
        input.setText("灯塔");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        StoreScreens.settle();
        StoreScreens.tapIn(home.findViewById(R.id.search__main_view__store_book_view), book.title);
        StoreScreens.tap(home, "加入书架");
        StoreScreens.settle();

        final com.evlerio.reader.domain.bookshelf.Book[] onShelf = new com.evlerio.reader.domain.bookshelf.Book[1];
        AppHarness.inReaderProcess(() -> onShelf[0] = com.evlerio.reader.domain.bookshelf.Bookshelf.get().findBookByUuid(book.id));
        assertNotNull(onShelf[0]);
        assertEquals(book.title, onShelf[0].getItemName());
        assertEquals("已加入", ((TextView) home.findViewById(R.id.store__store_detail__add_shelf_btn)).getText().toString());
    }
}
