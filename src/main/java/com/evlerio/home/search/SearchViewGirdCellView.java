/*
 * One grid cell that shows a book's cover and title and keeps the book so the grid can pass it on
 * when the cell is tapped.
 */
package com.evlerio.home.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.home.R;
import com.evlerio.home.bookshelf.ShelfItemCover;
import com.evlerio.reader.services.ShelfBookItem;

public class SearchViewGirdCellView extends FrameLayout {
    public ShelfBookItem bookItem;

    /**
     * This constructor inflates nothing, so the cover and title lookups in setShelfBookItem find
     * no views and are skipped.
     */
    public SearchViewGirdCellView(@NonNull Context context) {
        super(context);
    }

    public SearchViewGirdCellView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.search__gird_cell__view, this);
    }

    /**
     * The item is stored even when no child views exist; its title is read only when a title view
     * is found.
     */
    public void setShelfBookItem(ShelfBookItem bookItem) {
        this.bookItem = bookItem;

        ShelfItemCover cover = (ShelfItemCover) findViewById(R.id.shelf__list_cell__item_cover);
        if (cover != null) {
            cover.setShelfBaseItem(this.bookItem);
        }

        TextView text = (TextView) findViewById(R.id.shelf__list_cell__title);
        if (text != null) {
            text.setText(this.bookItem.title);
        }
    }
}
