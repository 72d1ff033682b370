/*
 * Shows the "add book" entry of the bookshelf list as a book-item cover with a fixed background
 * image drawn centred on it. The outer view builds one AddDrawable and returns it as its cover.
 * When drawn, that drawable first paints the base book item. It then asks the enclosing view for
 * its padding rectangle and places the image, at its intrinsic size, in the middle of that area.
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

public class ListAddBookView extends BookshelfListItemView {
    private final Drawable mDrawable;

    public ListAddBookView(Context context) {
        this(context, null);
    }

    public ListAddBookView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDrawable = new AddDrawable(getContext());
    }

    @Override
    protected Drawable getCoverDrawable() {
        return mDrawable;
    }

    private class AddDrawable extends BookItemDrawable {
        private final Drawable mDrawable;

        public AddDrawable(Context context) {
            super(context, true);

            mDrawable = ListAddBookView.this.getResources().getDrawable(R.drawable.bookshelf__add_book_view_bg);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public boolean hasShadow() {
            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // The intrinsic size is used as is, so the image is never scaled; if it is larger than
            // the padded area the offsets go negative and it spills out evenly on both sides.
            int width = mDrawable.getIntrinsicWidth();
            int height = mDrawable.getIntrinsicHeight();

            // The rect is borrowed from a shared pool and has to be released once drawing is done.
            Rect rect = UiUtils.tempRects.acquire();

            ListAddBookView.this.updatePadding(rect);

            // Centring example: a padded area with left 10 and width 100 and an image 40 wide
            // gives left = 10 + (100 - 40) / 2 = 40.
            int left = rect.left + (rect.width() - width) / 2;
            int top = rect.top + (rect.height() - height) / 2;

            mDrawable.setBounds(left, top, left + width, top + height);
            mDrawable.draw(canvas);

            UiUtils.tempRects.release(rect);
        }
    }
}
