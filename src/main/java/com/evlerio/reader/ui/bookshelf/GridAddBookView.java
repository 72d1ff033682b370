/*
 * Shelf grid cell used as an add-book tile: in place of a cover it supplies a drawable that paints
 * the usual book-item background and then centers an add-book image over it. The drawable asks the
 * enclosing view for its padding rect on every draw, so the image stays centered when the cell
 * changes size.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.BookItemDrawable;
import com.evlerio.readercore.R;

public class GridAddBookView extends BookshelfGridItemView {

    private final Drawable mDrawable = new AddDrawable(getContext());

    public GridAddBookView(Context context) {
        this(context, null);
    }

    public GridAddBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Drawable getCoverDrawable() {
        return mDrawable;
    }

    private class AddDrawable extends BookItemDrawable {

        /**
         * Loaded through the outer view's resources; this field shadows the outer field of the
         * same name.
         */
        private final Drawable mDrawable = GridAddBookView.this.getResources().getDrawable(
                R.drawable.bookshelf__add_book_view_bg);

        public AddDrawable(Context context) {
            super(context, true);
        }

        @Override
        public boolean hasShadow() {
            return false;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            int width = mDrawable.getIntrinsicWidth();
            int height = mDrawable.getIntrinsicHeight();
            // Pooled rect, returned after drawing. Centering example: a 200-wide rect and an
            // 80-wide image give left = (200 - 80) / 2 = 60.
            Rect padding = UiUtils.tempRects.acquire();
            GridAddBookView.this.updatePadding(padding);
            int left = (padding.width() - width) / 2;
            int top = (padding.height() - height) / 2;
            mDrawable.setBounds(left, top, left + width, top + height);
            mDrawable.draw(canvas);
            UiUtils.tempRects.release(padding);
        }
    }
}
