/*
 * Fills one row of the shelf list from a book or category item: title, author, a reading-progress
 * or book-count line, a new-chapter count and the cover through ShelfItemCover. setCellData sets
 * all of these and ends by calling refreshDownLoadProgress, which callers may also invoke on its
 * own as a download advances. mBaseItem holds the bound item, and the delayed hide after a
 * finished download compares against it so a row rebound to another item is left alone.
 */
package com.evlerio.home.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.home.R;
import com.evlerio.reader.services.ShelfBaseItem;
import com.evlerio.reader.services.ShelfBookItem;
import com.evlerio.reader.services.ShelfCategoryItem;

import java.util.Locale;

public class ShelfListCell extends RelativeLayout implements ShelfCellInterface {

    private ShelfFeature mBookShelfFeature;

    private ShelfBaseItem mBaseItem;

    public ShelfListCell(Context context) {
        this(context, null);
    }

    public ShelfListCell(Context context, AttributeSet attr) {
        super(context, attr);

        // The constructing context must be a ManagedContextBase or the cast throws; the feature
        // supplies the shelf preference read in setCellData.
        mBookShelfFeature = ((ManagedContextBase) context).queryFeature(ShelfFeature.class);
    }

    @Override
    public void setCellData(ShelfBaseItem baseItem) {
        mBaseItem = baseItem;
        ShelfItemCover shelfItemCover = (ShelfItemCover) findViewById(R.id.shelf__list_cell__book_cover);

        // Uses the one-argument overload, so the cover gets no ShelfFeature and never takes its
        // feature-based cover path.
        shelfItemCover.setShelfBaseItem(mBaseItem);
        TextView authorView = (TextView) findViewById(R.id.shelf__list_cell__author_label);
        TextView readPositionView = (TextView) findViewById(R.id.shelf__list_cell__position);
        Integer bookUpdateCount = 0;

        String readPercentageDescription = "";
        if (baseItem instanceof ShelfBookItem) {
            authorView.setVisibility(View.VISIBLE);

            ShelfBookItem bookItemInfo = (ShelfBookItem) baseItem;
            if( TextUtils.isEmpty(bookItemInfo.author)){
                authorView.setVisibility(GONE);
            }else{
                authorView.setText(bookItemInfo.author);
                authorView.setVisibility(View.VISIBLE);
            }

            // The extension is upper-cased and then compared ignoring case, so book.mobi,
            // book.MOBI and book.azw3 all match.
            String readExt = PublicFunc.getFileExt(((ShelfBookItem) mBaseItem).bookPath).toUpperCase(Locale.US);
            boolean bIsMobiReadExt = (readExt.equalsIgnoreCase("Mobi") || readExt.equalsIgnoreCase("azw3"));

            // Position is hidden for format 6 books unless they are Mobi or azw3, and for every
            // book when the show-reading-progress preference is off.
            if( (bookItemInfo.format == 6 && (!bIsMobiReadExt)) || !mBookShelfFeature.getShelfPrefs().getShowReadingProgress() ||
                    !(mBaseItem instanceof ShelfBookItem)) {
                readPositionView.setVisibility(GONE);
            } else {
                readPositionView.setVisibility(View.VISIBLE);
                // -1 marks an unread book; otherwise progress is printed with no decimals after a
                // "read" prefix, so 42.6 becomes 已读43%.
                if (((ShelfBookItem) mBaseItem).progress == -1.0F) {
                    readPercentageDescription = getContext().getString(R.string.home_book_common__book_unread__title);
                } else {
                    readPercentageDescription = String.format("已读%.0f%%", ((ShelfBookItem) mBaseItem).progress);
                }

                readPositionView.setText(readPercentageDescription);
            }

            bookUpdateCount = bookItemInfo.newChapterCount;
        } else {
            // Every non-book item is cast to a category, so any other subtype would throw here.
            ShelfCategoryItem categoryItem = (ShelfCategoryItem) baseItem;
            authorView.setVisibility(GONE);
            readPositionView.setVisibility(VISIBLE);
            // The line shows the total book count, e.g. 共3本 for three books.
            readPercentageDescription = String.format("共%d本", ((ShelfCategoryItem)mBaseItem).mShelfBookItems.size());
            for (ShelfBookItem shelfBookItem : categoryItem.mShelfBookItems) {
                // Sums new chapters across the category; counts of 2, 0 and 5 give 7.
                bookUpdateCount += shelfBookItem.newChapterCount;
            }

            TextView chapterUpdateCount = (TextView) findViewById(R.id.shelf__list_cell__chapter_update_count);

            if (bookUpdateCount > 0) {
                chapterUpdateCount.setVisibility(VISIBLE);
                chapterUpdateCount.setText(String.format(getContext().getResources().getString(R.string.home_shelf__shared__d_new_chapters), bookUpdateCount));
            } else {
                chapterUpdateCount.setVisibility(View.GONE);
                // The second call wins, so the label ends INVISIBLE and keeps its space in the
                // layout.
                chapterUpdateCount.setVisibility(View.INVISIBLE);
            }
        }

        // Both kinds of item reach this shared update, which sets the label from bookUpdateCount
        // in the same way.
        TextView chapterUpdateCount = (TextView) findViewById(R.id.shelf__list_cell__chapter_update_count);

        if (bookUpdateCount > 0) {
            chapterUpdateCount.setVisibility(VISIBLE);
            chapterUpdateCount.setText(String.format(getContext().getResources().getString(R.string.home_shelf__shared__d_new_chapters), bookUpdateCount));
        } else {
            chapterUpdateCount.setVisibility(View.GONE);
            chapterUpdateCount.setVisibility(View.INVISIBLE);
        }

        TextView bookTitleView = (TextView) findViewById(R.id.shelf__list_cell__title);
        bookTitleView.setText(baseItem.title);

        // Rewrites the position text for both kinds of item, after all visibility choices above.
        readPositionView.setText(readPercentageDescription);

        // Category rows return from this call at once.
        refreshDownLoadProgress(baseItem);
    }

    @Override
    public void refreshDownLoadProgress(ShelfBaseItem baseItem){
        if( !(baseItem instanceof ShelfBookItem) ){
            return;
        }

        ShelfBookItem shelfBookItem = (ShelfBookItem)baseItem;
        final TextView progress = (TextView) this.findViewById(R.id.shelf__list_cell__download_progress);
        if (shelfBookItem.state == 1) {
            progress.setVisibility(View.VISIBLE);
            if (shelfBookItem.downloadProgress == 0) {
                progress.setText(getContext().getResources().getText(R.string.home_shelf__cell__begin_download));
            } else {
                String text = String.format(getContext().getResources().getString(R.string.home_shelf__cell__has_download_percent), (long)shelfBookItem.downloadProgress);
                progress.setText(text);
            }
        } else if (shelfBookItem.state == 0) {
            // State 0 hides with INVISIBLE, keeping the row's spacing, while the cover uses GONE;
            // states not matched below leave the label unchanged.
            progress.setVisibility(View.INVISIBLE);
        } else if (shelfBookItem.state == 2 && shelfBookItem.downloadProgress == 100) {
            progress.setText(getContext().getResources().getText(R.string.home_shelf__cell__has_download));
            // Captures the bound item: a row rebound to another item skips the hide, but a
            // repeated refresh for the same item does not cancel an earlier scheduled hide.
            final ShelfBaseItem boundItem = mBaseItem;
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    if (mBaseItem == boundItem) {
                        progress.setVisibility(INVISIBLE);
                    }
                }
            }, 2000);
        }
    }

    @Override
    public ShelfBaseItem getCellData() {
        return mBaseItem;
    }
}
