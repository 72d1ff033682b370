/*
 * Book grid whose column count follows the available width: spacing and padding come from
 * dimension resources, and each measure pass recomputes the columns before the grid measures
 * itself.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evlerio.reader.ui.general.DkGridView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class GridBooksView extends DkGridView {
    private static final int MIN_COLUMNS = 3;

    public GridBooksView(Context context) {
        // This constructor passes null attributes straight to the superclass, so it applies none
        // of the spacing and padding set up in the two-argument constructor.
        super(context, null);
    }

    public GridBooksView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int horzPadding = getResources().getDimensionPixelSize(
                R.dimen.general__shared__cover_grid_horz_padding);
        final int vertPadding = getResources().getDimensionPixelSize(
                R.dimen.general__shared__cover_grid_vert_padding);
        setDesiredColumnSpacing(getResources().getDimensionPixelSize(
                R.dimen.general__shared__cover_grid_space));
        setRowSpacing(getResources().getDimensionPixelSize(
                R.dimen.general__shared__cover_grid_row_space));
        setPadding(horzPadding, vertPadding, horzPadding, vertPadding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // Columns are computed from the width left after horizontal padding: a 1080-pixel width
        // with 40-pixel padding on each side gives 1000; with no width bound, three columns are
        // used.
        if (mode != View.MeasureSpec.UNSPECIFIED) {
            size -= getPaddingLeft() + getPaddingRight();
            setNumColumns(ReaderUi.calcNumColumns(getContext(), size));
        } else {
            setNumColumns(MIN_COLUMNS);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
