package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;

/**
 * A book's cover: the shelf book's cover, or a cover picture from the web over a plain default
 * cover with the book's title; optionally framed and with a drawable over it.
 */
public class BookCoverView extends ImageView {
    /**
     * Where a cover picture comes from, in the order they are tried.
     */
    public enum CoverSource {
        NONE,
        ONLINE_COVER,
        COVER,
        BOOK
    }

    private final PicDrawable mPicDrawable;
    private final DefaultCoverDrawable mDefaultCover;
    private BookCoverDrawable mBookCoverDrawable = null;
    private Drawable mForeground = null;

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        mDefaultCover = new DefaultCoverDrawable(context);
        mPicDrawable = new PicDrawable(context);
        mPicDrawable.setPicStretch(PicStretch.SCALE_FILL);
        mPicDrawable.setDefaultPic(mDefaultCover);
        setImageDrawable(mPicDrawable);
    }

    /**
     * Shows the shelf book's cover (with its status and format marks when asked).
     */
    public void setCover(Book book, boolean refreshStatusAndFormat) {
        if (book == null) {
            return;
        }
        if (mBookCoverDrawable == null) {
            mBookCoverDrawable = new BookCoverDrawable(getContext(), 0);
        }
        mBookCoverDrawable.refreshCover(book, refreshStatusAndFormat);
        setImageDrawable(mBookCoverDrawable);
    }

    /**
     * Shows the cover picture at the address (the default cover until it loads or when it can't).
     */
    public void setOnlineCoverUri(String uri) {
        setImageDrawable(mPicDrawable);
        mPicDrawable.setPicUri(uri);
        invalidate();
    }

    public void setCoverUri(String uri) {
        setOnlineCoverUri(uri);
    }

    /**
     * The title the default cover shows.
     */
    public void setDefaultCoverData(String title) {
        mDefaultCover.setBookFormat(BookFormat.EPUB);
        mDefaultCover.setBookName(title);
        invalidate();
    }

    /** The default cover drawn for a book of the given format and title. */
    public void setDefaultCoverData(BookFormat format, String title) {
        mDefaultCover.setBookFormat(format == null ? BookFormat.EPUB : format);
        mDefaultCover.setBookName(title);
        invalidate();
    }

    /**
     * Gives the cover the thin frame of the shelf's covers.
     */
    public void setCoverFrameStyle() {
        final GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setStroke(Math.max(1, UiUtils.dip2px(getContext(), 0.5f)), Color.rgb(0xcc, 0xcc, 0xcc));
        setBackgroundDrawable(frame);
        final int padding = Math.max(1, UiUtils.dip2px(getContext(), 1));
        setPadding(padding, padding, padding, padding);
    }

    public void setCoverForegroundDrawable(Drawable drawable) {
        mForeground = drawable;
        invalidate();
    }

    public boolean needsRedraw() {
        return mBookCoverDrawable != null && getDrawable() == mBookCoverDrawable
                ? mBookCoverDrawable.needsRedraw() : mPicDrawable.needsRedraw();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mForeground != null) {
            mForeground.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            mForeground.draw(canvas);
        }
    }
}
