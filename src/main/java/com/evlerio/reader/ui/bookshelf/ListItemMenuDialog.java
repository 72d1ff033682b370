/*
 * Context menu with two entries for a single bookshelf book. The first entry logs an analytics
 * delete event and removes that one book through the bookshelf feature. The second opens the
 * dialog for moving the book to another category.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.SpirtDialogBox;
import com.evlerio.readercore.R;

import java.util.Arrays;

public class ListItemMenuDialog extends SpirtDialogBox {
    private Book mShelfItem;
    private BookshelfFeatureV4 mFeature;


    public ListItemMenuDialog(Context context, BookshelfItem item) {
        super(context);
        // The item is cast to Book here, so only books can be passed in; any other shelf item
        // fails at construction.
        mShelfItem = (Book) item;
        mFeature = ManagedContext.of(getContext()).queryFeature(BookshelfFeatureV4.class);
        addItem(R.string.bookshelf__list_item_menu_view__delete);
        addItem(R.string.bookshelf__list_item_menu_view__change_group);
        setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions follow the order of the addItem calls above, so reordering those calls
                // changes which action each entry runs.
                if (position == 0) {
                    UmengManager.get().onEvent("V2_SHELF_DELETEBOOK", "FromList");
                    mFeature.removeBooks(Arrays.asList(new Book[]{mShelfItem}), null, null);
                } else if (1 == position) {
                    new ModifyBookCategoryDialog(getContext(), mShelfItem).show();
                }
            }
        });
    }
}
