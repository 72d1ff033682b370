/*
 * Shows one cloud-file row and keeps its download state current by listening to the shared
 * bookshelf. Each instance joins a static list while attached to a window and leaves it on detach.
 * The first attachment registers one static observer for item changes and transfer progress. When
 * that observer hears about a Book, it finds the attached row whose tagged CustomCloudItem maps to
 * that same Book and redraws the row's action button, text fields or cover.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant;
import com.evlerio.reader.ui.bookshelf.BookActionView;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.LinkedList;

public class CustomCloudItemView extends LinearLayout {

    public CustomCloudItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static, so it is shared by every instance; it holds only rows currently in a window, which
     * keeps the observer's search short.
     */
    private static final LinkedList<CustomCloudItemView> mAttachedViewList = new LinkedList<>();
    /**
     * Created lazily on first attach and never replaced, so the listeners are added to Bookshelf
     * once however many rows appear.
     */
    private static BookTransferObserver mBookTransferObserver = null;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedViewList.remove(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedViewList.add(this);

        // The null check means only the first attachment registers; later ones just join the list.
        if (mBookTransferObserver == null) {
            mBookTransferObserver = new BookTransferObserver();
            Bookshelf.get().addOnItemChangeListener(mBookTransferObserver);
            Bookshelf.get().addOnBookTransferInProgressListener(mBookTransferObserver);

        }
    }

    /**
     * Looks the child views up by id on each call, and lets BookActionAssistant turn the local
     * Book into an action, progress and description that decide which fields change.
     */
    private void refreshViewPartially() {
        BookActionView bookActionView = (BookActionView) findViewById(R.id.bookshelf__custom_cloud_item_view__action);
        DkLabelView splitView = (DkLabelView) findViewById(R.id.bookshelf__custom_cloud_item_view__split);
        DkLabelView leftAttrView = (DkLabelView) findViewById(R.id.bookshelf__custom_cloud_item_view__left_attr);
        DkLabelView rightAttrView = (DkLabelView) findViewById(R.id.bookshelf__custom_cloud_item_view__right_attr);

        if (bookActionView == null)
            return;

        // Assumes the tag is a CustomCloudItem; the observer checks this before calling.
        CustomCloudItem cloudFile = (CustomCloudItem) this.getTag();
        Book book = cloudFile.getLocalBook();

        BookActionAssistant.BookActionHolder holder = BookActionAssistant.getActionHolder(getContext(), book);

        bookActionView.setAction(holder.action, holder.transferProgress);
        // While downloading, both attribute fields and the separator are shown: the left field
        // shows the formatted size and the right field the creation date.
        if (holder.action == BookActionAssistant.BookAction.DOWNLOADING) {
        	rightAttrView.setVisibility(View.VISIBLE);
        	splitView.setVisibility(View.VISIBLE);
            leftAttrView.setText(PublicFunc.changeFileLengthToString(cloudFile.getItemSize()));
            rightAttrView.setText(ReaderUi.formatDate(getContext(), cloudFile.getItemCreateTime(), false));
        } else if (holder.action == BookActionAssistant.BookAction.DOWNLOAD_FAILED ||
                holder.action == BookActionAssistant.BookAction.DOWNLOAD_PAUSED) {
        	// INVISIBLE rather than GONE keeps the row's spacing while the left field shows the
        	// holder's description.
        	rightAttrView.setVisibility(View.INVISIBLE);
        	splitView.setVisibility(View.INVISIBLE);
            leftAttrView.setText(holder.description);
        } else if(holder.action == BookActionAssistant.BookAction.READ){
            BookCoverView coverView = (BookCoverView)findViewById(R.id.bookshelf__custom_cloud_item_view__cover);
            coverView.setCover(cloudFile.getLocalBook(), false);
            coverView.setCoverFrameStyle();
        }
    }

    private static class BookTransferObserver implements LocalBookshelf.OnItemChangeListener,
            LocalBookshelf.OnBookTransferInProgressListener {
        public BookTransferObserver() {
        }

        @Override
        public void onItemChanged(BookshelfItem item, int flags) {
            if (!(item instanceof Book))
                return;

            // react only to the relevant change flags
            if ((flags & 0x48) == 0)
                return;

            Book book = (Book) item;
            // Matching is by reference and stops at the first hit, so if two attached rows share
            // one Book, only the earlier-attached row refreshes.
            for (CustomCloudItemView view : mAttachedViewList) {
                if (view.getTag() instanceof CustomCloudItem) {
                    if (((CustomCloudItem) view.getTag()).getLocalBook() == book) {
                        view.refreshViewPartially();
                        break;
                    }
                }
            }
        }

        @Override
        public void onBookTransferInProgress(Book book) {
            // Fires while a transfer runs, so the button's progress follows each report.
            for (CustomCloudItemView view : mAttachedViewList) {
                if (view.getTag() instanceof CustomCloudItem) {
                    if (((CustomCloudItem) view.getTag()).getLocalBook() == book) {
                        view.refreshViewPartially();
                        break;
                    }
                }
            }
        }
    }
}
