/*
 * Shows a bottom navigation bar entry for downloading chapters of the book being read. updateView
 * picks the label text and visibility from the book's download state. onBookTransferInProgress
 * fills in a progress percentage for serial or linear books and then runs updateView. A tap on the
 * label runs the download runnable held by the base class. A reading feature must be set before
 * these methods do anything.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.readercore.R;

public class NavigationBottomDownloadView extends NavigationBottomView {

    public NavigationBottomDownloadView(@NonNull Context context) {
        super(context);
    }

    public NavigationBottomDownloadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The label lookup runs later instead of in the constructor, so a child view added after
        // construction can still be found. Only this constructor hooks up the click handler.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                final TextView labelView = findViewById(R.id.reading__download_chapters_view__text);
                if (labelView != null) {
                    labelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The runnable is read when the tap happens, so a runnable set after
                            // construction still takes effect.
                            if (mDownLoadRunnable != null) {
                                mDownLoadRunnable.run();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setLabelTextColor(int color) {
        TextView text = findViewById(R.id.reading__download_chapters_view__text);
        // Assumes the label view exists; it is not checked for null here.
        text.setTextColor(color);
    }

    @Override
    public void updateView() {
        if (mReadingFeature == null) {
            return;
        }
        TextView textView = findViewById(R.id.reading__download_chapters_view__text);
        Book book = mReadingFeature.getReadingBook();
        // The entry appears only when the feature is a ChapterFeature that supports chapter
        // download; in every other case it is hidden.
        if (mReadingFeature instanceof  ChapterFeature && ((ChapterFeature) mReadingFeature).supportsChapterDownload()) {
            if (book.hasDownloadTask()) {
                // When a download task exists but is neither paused nor delayed, the text is left
                // as it was. That keeps the percentage written by onBookTransferInProgress.
                if (book.isDownloadPaused() || book.isDownloadDelayed()) {
                    textView.setText(R.string.reading__shared__download_pause);
                }
                setVisibility(View.VISIBLE);
            } else if (book.isSerial()) {
                textView.setText(R.string.reading__shared__serial_download);
                setVisibility(View.VISIBLE);
            } else if (book.getBookState() != BookState.NORMAL) {
                textView.setText(R.string.reading__shared__linear_download);
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onBookTransferInProgress(Book book) {

        // Progress events are ignored while the feature is quitting, and when they come for a book
        // other than the one being read. The check is by reference.
        if (mReadingFeature == null) {
            return;
        }

        if (mReadingFeature.isQuiting()) {
            return;
        }

        if (mReadingFeature.getReadingBook() != book) {
            return;
        }

        TextView textView = findViewById(R.id.reading__download_chapters_view__text);
        if (textView == null) {
            return;
        }
        if (book.isSerial() || book.isLinear()) {
            if (book.hasDownloadTask()) {
                if (book.isDownloading()) {
                    // Writes the percentage into the format string only while actively
                    // downloading; the updateView call after this can still overwrite it with the
                    // pause text or hide the view.
                    textView.setText(String.format(getResources().getString(R.string.reading__shared__downloading), book.getTransferPercentage()));
                }
            }
        }
        updateView();
    }
}
