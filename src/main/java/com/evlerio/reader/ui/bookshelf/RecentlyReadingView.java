/*
 * Frame that fills one space with either a bookcase of recently read books or an empty-state
 * layout. updateView asks the shelf feature for the recent list. A non-empty list shows the
 * bookcase and passes it the books, while null or empty shows the empty layout. The hidden child
 * is made INVISIBLE rather than GONE, so it keeps its size in the frame.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.readercore.R;

import java.util.List;

public class RecentlyReadingView extends FrameLayout {
    private BookcaseView mBookcaseView;
    private View mEmptyView;
    private BookshelfFeature mShelfContext;

    /**
     * Both children start visible; which one shows is settled only by the first updateView call.
     */
    public RecentlyReadingView(Context context, BookshelfFeature shelf, BookcaseView.onItemViewClickListener listener) {
        super(context);
        this.mShelfContext = shelf;
        mBookcaseView = new BookcaseView(context);
        mBookcaseView.setOnItemClickListener(listener);
        mEmptyView = LayoutInflater.from(getContext()).inflate(R.layout.bookshelf__recently_reading_empty_view, this, false);
        addView(mEmptyView);
        // The bookcase fills the frame. It is added after the empty view, so it draws on top.
        addView(mBookcaseView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * updateSelectBook is passed unchanged to the bookcase along with the books; when the list is
     * empty, the bookcase keeps whatever books it had.
     */
    public void updateView(boolean updateSelectBook) {
        List<Book> recentlyReadingBooks = mShelfContext.getRecentlyReadingBooks();
        if (recentlyReadingBooks != null && recentlyReadingBooks.size() > 0) {
            showView(mBookcaseView);
            hideView(mEmptyView);
            mBookcaseView.setBooks(recentlyReadingBooks, updateSelectBook);
        } else {
            showView(mEmptyView);
            hideView(mBookcaseView);
        }
    }

    /**
     * Passes the enabled state on to every child, so both the bookcase and the empty view follow
     * the frame.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Changes only a VISIBLE view, so a view that is already GONE stays GONE.
     */
    private void hideView(View view) {
        if (view.getVisibility() == VISIBLE) {
            view.setVisibility(INVISIBLE);
        }
    }

    /**
     * Sets visibility only when needed, which avoids a redundant call when the view is already
     * shown.
     */
    private void showView(View view) {
        if (view.getVisibility() != VISIBLE) {
            view.setVisibility(VISIBLE);
        }
    }
}
