/*
 * Panel in a reading page that names the book being read and offers to download the full book,
 * replacing the button text with a progress percentage while a transfer runs. While attached it
 * listens to bookshelf transfer progress and refreshes only for its own book; a click resumes the
 * download unless one is already running.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.Optional;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.readercore.R;

public class DownloadFullBookView extends FrameLayout implements LocalBookshelf.OnBookTransferInProgressListener {
    private final View mContentView;
    private final TextView mBookNameView;
    private final TextView mDownloadView;
    private final EpubBook mBook;

    public DownloadFullBookView(Context context) {
        super(context);

        // The reading book is cast to EpubBook, so this view can only be built while an EPUB is
        // being read; any other book type throws ClassCastException.
        mBook = (EpubBook) ManagedContext.of(getContext()).queryFeature(ReadingFeature.class).getReadingBook();
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__download_full_book_view, this, false);
        mBookNameView = (TextView) mContentView.findViewById(R.id.reading__download_full_book_view__name);
        mDownloadView = (TextView) mContentView.findViewById(R.id.reading__download_full_book_view__download);

        mBookNameView.setText(mBook.getItemName());
        addView(mContentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mDownloadView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBook.isDownloading()) {
                    mBook.resumeDownload(new Optional<Boolean>(false));
                }
            }
        });
    }

    /**
     * Only the book name takes the given color; the download text keeps its layout color and just
     * has its label refreshed.
     */
    public void updateUi(int bodyColor) {
        mBookNameView.setTextColor(bodyColor);
        updateUi();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Bookshelf.get().addOnBookTransferInProgressListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bookshelf.get().removeOnBookTransferInProgressListener(this);
    }

    @Override
    public void onBookTransferInProgress(Book book) {
        // Progress events for other books are ignored by an identity comparison.
        if (mBook != book) {
            return;
        }
        updateUi();
    }

    private void updateUi() {
        // While downloading, the label shows the transfer percentage through the downloading
        // format string; otherwise it offers the full-book download again.
        if (mBook.isDownloading()) {
            mDownloadView.setText(String.format(getResources().getString(R.string.reading__shared__downloading), mBook.getTransferPercentage()));
        } else {
            mDownloadView.setText(getResources().getString(R.string.reading__shared__download_full_book));
        }
    }
}
