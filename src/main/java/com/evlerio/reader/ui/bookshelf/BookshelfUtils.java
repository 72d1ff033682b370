/*
 * Static helpers for the bookshelf grid. They compare item lists by id, derive the grid's column
 * count from a width, find the item view showing a given id, and clamp a number to the range 1 to
 * 9.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.View;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.readercore.R;

import java.util.List;

public class BookshelfUtils {

    /**
     * Lists are equal when both are null, or when they have the same size and the same getItemId
     * at each position. Order matters, and only ids are compared.
     */
    public static boolean isSameItems(List<BookshelfItem> items1,
                                      List<BookshelfItem> items2) {
        if (items1 == null && items2 == null) {
            return true;
        } else if (items1 != null && items2 == null) {
            return false;
        } else if (items1 == null && items2 != null) {
            return false;
        } else if (items1.size() != items2.size()) {
            return false;
        } else {
            for (int i = 0, size = items1.size(); i < size; ++i) {
                if (items1.get(i).getItemId() != items2.get(i).getItemId()) {
                    return false;
                }
            }
            return true;
        }
    }

    public static int calcGridNumColumns(Context context) {
        return calcGridNumColumns(context, PublicFunc.getScreenWidth(context));
    }

    /**
     * A column is added while one more cover plus gap fits strictly inside the width minus two
     * side gaps, and each step also adds another gap. With a 45 px gap and a 270 px cover on a
     * 1080 px width, contentWidth is 990: 315 fits, then 675 fits, then 1035 does not, so the
     * count is 2 and the result is raised to the minimum of 3.
     */
    public static int calcGridNumColumns(Context context, int w) {
        final int horzGap = PublicFunc.dip2px(context, 15);
        final int itemWidth = horzGap + (int) context.getResources().getDimension(R.dimen.general__shared__cover_grid_width);
        final int contentWidth = w - horzGap * 2;
        int contentLength = 0;
        int numColumns = 0;
        while (contentLength < contentWidth) {
            if (contentLength + itemWidth < contentWidth) {
                contentLength += itemWidth;
                contentLength += horzGap;
                ++numColumns;
            } else {
                break;
            }
        }
        if (numColumns >= 3) {
            return numColumns;
        } else {
            return 3;
        }
    }

    /**
     * Scans item views in index order and returns the first BookshelfItemView whose item id
     * matches, or null if none does.
     */
    public static BookshelfItemView getItemView(HatGridView gridView, long itemId) {
        BookshelfItemView ret = null;
        for (int i = 0; i < gridView.getItemCount(); ++i) {
            View itemView = gridView.getItemView(i);
            if (itemView instanceof BookshelfItemView) {
                if (isDisplayedFor(((BookshelfItemView) itemView), itemId)) {
                    ret = (BookshelfItemView) itemView;
                }
            }
            if (null != ret) {
                break;
            }
        }
        return ret;
    }

    private static boolean isDisplayedFor(BookshelfItemView itemView, long itemId) {
        if (itemView == null) {
            return false;
        } else {
            if (itemView.getItem() != null) {
                return itemView.getItem().getItemId() == itemId;
            } else {
                return false;
            }
        }
    }

    /**
     * Values outside 1 to 9 become 5: 0 or 10 gives 5, while 7 stays 7.
     */
    public static int compatDiscountNumber(int upload) {
        if (upload > 9 || upload < 1) {
            return 5;
        }
        return upload;
    }
}
