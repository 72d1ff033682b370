/*
 * Shows the bottom-bar label that starts or reports chapter downloads. updateView decides
 * visibility and the resting label from the book's download task, serial flag, price and state.
 * onBookTransferInProgress writes progress text for the current book and then calls updateView,
 * which can replace that text with the pause label or hide the view. Taps run the inherited
 * mDownLoadRunnable, checked for null at click time.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.core.sys.MainThread;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.DkBook;

import java.util.List;

public class EInkNavigationBottomDownloadView extends NavigationBottomView {
    
    public EInkNavigationBottomDownloadView(@NonNull Context context) {
        super(context);
    }

    public EInkNavigationBottomDownloadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Wiring is deferred to a later main-thread turn, and a missing label is skipped by the
        // null check. Only this two-argument constructor attaches the click listener.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                TextView download = (TextView) findViewById(R.id.reading__download_chapters_view__text);
                if (download != null) {
                    download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDownLoadRunnable != null) {
                                mDownLoadRunnable.run();
                            }
                        }
                    });
                }
            }
        });
    }

    public EInkNavigationBottomDownloadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLabelTextColor(int id) {
        TextView download = (TextView) findViewById(R.id.reading__download_chapters_view__text);
        // The argument goes straight to setTextColor as a color value.
        download.setTextColor(id);
    }
    
    @Override
    public void updateView() {
        if (mReadingFeature == null) {
            return;
        }
        TextView download = (TextView) findViewById(R.id.reading__download_chapters_view__text);
        Book book = mReadingFeature.getReadingBook();
        
        // The view hides when the feature cannot download chapters, or when a serial book has
        // price 0.
        if (!(mReadingFeature instanceof ChapterFeature) || !((ChapterFeature) mReadingFeature).supportsChapterDownload() || (book.isSerial() && book.getBookPrice() == 0)) {
            setVisibility(View.GONE);
        } else {
            if (book.hasDownloadTask()) {
                // With a task running and not paused or delayed, the current text is kept. That
                // text is typically the progress set by onBookTransferInProgress.
                if (book.isDownloadPaused() || book.isDownloadDelayed()) {
                    download.setText(R.string.reading__shared__download_pause);
                }
                setVisibility(View.VISIBLE);
            } else if (book.isSerial()) {
                download.setText(R.string.reading__shared__serial_download);
                setVisibility(View.VISIBLE);
            } else if (book.getBookState() != BookState.NORMAL) {
                download.setText(R.string.reading__shared__linear_download);
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onBookTransferInProgress(Book book) {
        if (mReadingFeature == null) {
            return;
        }
        
        if (mReadingFeature.isQuiting()) {
            return;
        }
        
        // Progress for any book other than the one being read is ignored.
        if (mReadingFeature.getReadingBook() != book) {
            return;
        }
        
        TextView download = (TextView) findViewById(R.id.reading__download_chapters_view__text);
        if (book.isSerial() || book.isLinear()) {
            String updatedText;
            if (book.isSerial()) {
            	// Serial books report how many serial chapters are purchased, plus the transfer
            	// percentage. For example, 12 chapters at 37.5 percent passes (12, 37.5f) to the
            	// format string.
            	List<String> purchasedChapters = ((DkBook) book).listPurchasedSerialChapters();
                updatedText = String.format(
                            getResources().getString(R.string.eink_navigation__fiction_chapters__downloading),
                            purchasedChapters.size(),
                            Float.valueOf(book.getTransferPercentage()));
            } else {
                updatedText = String.format(getResources().getString(R.string.reading__shared__downloading),
                        Float.valueOf(book.getTransferPercentage()));
            }
            
            // Text changes only while a task is actively downloading.
            if (book.hasDownloadTask()) {
                if (book.isDownloading()) {
                    download.setText(updatedText);
                }
            }
        }
        // Always runs after the guards, so pause labels and visibility stay current.
        updateView();
    }

}
