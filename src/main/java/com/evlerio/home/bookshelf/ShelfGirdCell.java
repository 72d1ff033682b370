/*
 * Grid cell that binds a shelf item, a single book or a category, to its cover, title, update
 * badge and progress line. setCellData stores the item and hands it to the ShelfItemCover with the
 * shelf feature. It then sums new chapter counts for the badge and chooses the progress or count
 * text and the title line limit. Last, it refreshes download progress. The feature is looked up
 * from the context, which the two-argument constructor casts to ManagedContextBase.
 */
package com.evlerio.home.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.home.R;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;

import java.util.Locale;

public class ShelfGirdCell extends RelativeLayout implements ShelfCellInterface {

    /**
     * Last bound item, returned by getCellData.
     */
    private ShelfBaseItem mBaseItem;
    private ShelfFeature mBookShelfFeature;

    public ShelfGirdCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBookShelfFeature = ((ManagedContextBase) context).queryFeature(ShelfFeature.class);
    }

    public ShelfGirdCell(Context context) {
        super(context, null);
    }

    @Override
    public void setCellData(ShelfBaseItem baseItem) {
        mBaseItem = baseItem;
        //cover
        ShelfItemCover cover = (ShelfItemCover) findViewById(R.id.shelf__list_cell__item_cover);
        cover.setShelfBaseItem(mBaseItem, mBookShelfFeature);
        //未读更新数
        Integer numNotRead = 0;
        if (baseItem instanceof ShelfBookItem) {
            ShelfBookItem bookItem = (ShelfBookItem) baseItem;
            numNotRead = bookItem.newChapterCount;
        } else {
            // Any item that is not a book is treated as a category.
            ShelfCategoryItem categoryItem = (ShelfCategoryItem) baseItem;
            for (ShelfBookItem book : categoryItem.mShelfBookItems) {
                numNotRead += book.newChapterCount;
            }
        }
        TextView updateCountTV = (TextView) cover.findViewById(R.id.shelf__cell__chapter_update_count);
        if (numNotRead > 0) {
            updateCountTV.setVisibility(View.VISIBLE);
            updateCountTV.setText(String.format(getContext().getResources().getString(R.string.home_shelf__shared__d_new_chapters), numNotRead));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            updateCountTV.setVisibility(View.INVISIBLE);
        }
        //title
        TextView title = (TextView) findViewById(R.id.shelf__list_cell__title);
        title.setText(baseItem.title);

        TextView position = (TextView) findViewById(R.id.shelf__list_cell__position);
        if (mBaseItem instanceof ShelfBookItem) {
            boolean isMobi;
            String ext = PublicFunc.getFileExt(((ShelfBookItem) mBaseItem).bookPath).toUpperCase(Locale.US);
            // ext is already upper case, so these checks match MOBI or AZW3.
            isMobi = (ext.equalsIgnoreCase("Mobi") || ext.equalsIgnoreCase("azw3"));

            // Progress is hidden and the title gets two lines for format 6 books other than mobi
            // or azw3, or whenever the shelf prefs turn reading progress off.
            if ((((ShelfBookItem) mBaseItem).format == 6 && !isMobi) || !mBookShelfFeature.getShelfPrefs().getShowReadingProgress()) {
                position.setVisibility(View.GONE);
                title.setMaxLines(2);
            } else {
                title.setMaxLines(1);
                position.setVisibility(View.VISIBLE);
                // A progress of -1 shows the unread label; otherwise it is rounded to a whole
                // percent, so 42.6 shows 已读43%.
                position.setText(((ShelfBookItem) mBaseItem).progress == -1 ?
                        getContext().getString(R.string.home_book_common__book_unread__title)
                        : String.format("已读%.0f%%", ((ShelfBookItem) mBaseItem).progress));
            }
        } else if (mBaseItem instanceof ShelfCategoryItem) {
            position.setVisibility(View.VISIBLE);
            title.setMaxLines(1);
            // A category always shows its book count; for example, 4 books give 共4本.
            position.setText("共" + String.valueOf(((ShelfCategoryItem) mBaseItem).mShelfBookItems.size()) + "本");
        }

        // Ends by refreshing download progress, which returns at once for categories.
        refreshDownLoadProgress(baseItem);
    }

    @Override
    public void refreshDownLoadProgress(ShelfBaseItem baseItem) {
        // Only books carry download progress, so any other item returns here.
        if (!(baseItem instanceof ShelfBookItem)) {
            return;
        }
        ShelfItemCover cover = (ShelfItemCover) findViewById(R.id.shelf__list_cell__item_cover);
        cover.refreshDownLoadProgress((ShelfBookItem) baseItem);
    }

    @Override
    public ShelfBaseItem getCellData() {
        return mBaseItem;
    }
}
