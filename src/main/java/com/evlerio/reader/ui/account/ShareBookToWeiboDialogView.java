/*
 * Shows a preview of books being shared: it inflates a fixed layout into itself, then fills the
 * cover, title, intro and author from the first book in the list, and offers an editable reason
 * field that callers read through getReasonEditView. With more than one book, the title becomes a
 * formatted string that combines the first title with the book count; the other books add nothing
 * else to the view.
 */
package com.evlerio.reader.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.reader.domain.store.DkShareBook;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.readercore.R;

import java.util.List;

public class ShareBookToWeiboDialogView extends FrameLayout {
    private final List<DkShareBook> mShareBooks;

    private final BookCoverView mCoverView;
    private final TextView mTitleView;
    private final TextView mSummaryView;
    private final TextView mAuthorView;
    private final EditText mShareReasonView;

    /**
     * Requires a non-empty list: every field below is read from books.get(0).
     */
    public ShareBookToWeiboDialogView(Context context, List<DkShareBook> books) {
        super(context);
        setBackgroundColor(Color.rgb(254, 250, 248));
        mShareBooks = books;
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.share__share_book_to_weibo_dialog_view, this, true);
        mCoverView = (BookCoverView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_cover);
        mTitleView = (TextView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_name);
        mSummaryView = (TextView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_summary);
        mAuthorView = (TextView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_author);
        mShareReasonView = (EditText) findViewById(R.id.share__share_book_to_weibo_dialog_view__share_reason_edit);

        mCoverView.setCoverFrameStyle();
        mCoverView.setOnlineCoverUri(mShareBooks.get(0).getCoverUri());
        if (mShareBooks.size() > 1) {
            // The multi-title format takes the first title, then the count, so three books show
            // the first title and 3.
            mTitleView.setText(String.format(getResources().getString(R.string.share__book_to_weibo_multi_title), mShareBooks.get(0).getTitle(), mShareBooks.size()));
        } else {
            mTitleView.setText(mShareBooks.get(0).getTitle());
        }
        mSummaryView.setText(mShareBooks.get(0).getIntro());
        mAuthorView.setText(mShareBooks.get(0).getAuthor());
        mShareReasonView.setHint(getContext().getString(R.string.share_reason_hint));
    }

    public EditText getReasonEditView() {
        return mShareReasonView;
    }
}
