/*
 * Bookshelf grid showing a one-column list or a multi-column cover grid by shelf type, read from
 * the bookshelf at construction and changeable later. The type sets column spacing in
 * initBookshelfStyle and the column count in each measure pass. It can also log a view event for
 * each visible book that shows a discount.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.View;

import com.evlerio.core.ui.HatGridView;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import org.json.JSONObject;

public class HatGridBooksView extends HatGridView {
    private static final int MIN_COLUMNS = 3;

    private ReaderEnv.BookShelfType mType;

    public HatGridBooksView(Context context) {
        super(context);
        mType = Bookshelf.get().getBookShelfType();

        final int horzPadding = getResources().getDimensionPixelSize(
                R.dimen.general__shared__cover_grid_horz_padding);
        final int vertPadding = getResources().getDimensionPixelSize(
                R.dimen.general__shared__cover_grid_vert_padding);
        setGridPadding(horzPadding, vertPadding, horzPadding, vertPadding);
        setRowSpacing(0);

        initBookshelfStyle();
    }

    private void initBookshelfStyle() {
        // Grid mode uses the shared cover spacing between columns and list mode none; rows have no
        // spacing or divider in either mode.
        if (mType != ReaderEnv.BookShelfType.List) {
            setColumnSpacing(getResources().getDimensionPixelSize(
                    R.dimen.general__shared__cover_grid_space));
            setRowDivider(null);
        } else {
            setColumnSpacing(0);
            setRowDivider(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // List mode forces one column at any width; otherwise columns follow the width minus grid
        // padding, or fall back to three when the width is unbounded.
        if (mType == ReaderEnv.BookShelfType.List) {
            setNumColumns(1);
        } else if (mode != View.MeasureSpec.UNSPECIFIED) {
            size -= getGridPaddingLeft() + getGridPaddingRight();
            setNumColumns(ReaderUi.calcNumColumns(getContext(), size));
        } else {
            setNumColumns(MIN_COLUMNS);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBookshelfType(ReaderEnv.BookShelfType type) {
        // Repeating the current type does nothing; a new type resets spacing now, and the column
        // count follows on the next measure pass.
        if (mType != type) {
            mType = type;
            initBookshelfStyle();
        }
    }

    //查找可见区域的item，记录下折扣item并upload
    public void reportVisibleItems() {
        try {
            // A book is logged only when it has discounted chapters and the bookshelf's
            // discount-view state is true, with its UUID as "bi" and its position as "pos". Any
            // failure, including an item that is not a BookshelfItem, is swallowed and ends the
            // scan.
            for (int position : getVisibleItemIndices()) {
                JSONObject jo = new JSONObject();
                BookshelfItem item = (BookshelfItem) getAdapter().getItem(position);
                if(item instanceof DkBook) {
                    DkBook dkBook = (DkBook) item;
                    if (dkBook.discountChapterCount() > 0 && Bookshelf.get().getShowDiscountViewState().equalsValue(true)) {
                        jo.put("bi", dkBook.getBookUuid());
                        jo.put("pos", position);
                        AutoLogManager.get().onView("bookshelf__discount_view__view", jo.toString());
                    }
                }

            }

        } catch (Throwable t) {
        }
    }
}
