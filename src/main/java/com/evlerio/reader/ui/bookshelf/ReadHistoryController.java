/*
 * Shows the reading history as a list page with a clear-all header button, and turns a tap on an
 * entry into opening the book, showing its store page, or offering to remove an entry whose file
 * is gone. Each time the page becomes active, a WebSession gathers the history list and hands it
 * to the inner adapter when the session closes. The adapter draws each entry's cover, title, date,
 * author and shelf state, and lets the user add the book to the shelf. The clear and remove
 * dialogs update the adapter's list at once, while the matching storage changes run on a pooled
 * thread.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.widget.Toast;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.core.ui.ItemsView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookSourceType;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.statistics.auto.processor.ItemViewExposeLogger;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.ui.general.BookCoverLoader;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkListView;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.LoadingCircleViewCore;
import com.evlerio.reader.ui.general.PageHeaderView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.general.glide.GlideRoundTransformCore;
import com.evlerio.reader.ui.personal.StatusBarController;
import com.evlerio.reader.ui.store.WebPageHelper;
import com.evlerio.readercore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadHistoryController extends StatusBarController {

    private final HistoryAdapter mHistoryAdapter;
    /**
     * Only the three-argument constructor sets this; otherwise it stays null and is logged as
     * null.
     */
    private String mFrom;

    public ReadHistoryController(ManagedContextBase context, boolean active, String from) {
        this(context, active);
        mFrom = from;
    }

    /**
     * Builds the header with its clear button and the list, and wires the tap routing.
     */
    public ReadHistoryController(ManagedContextBase context, boolean createAsActive) {
        super(context, createAsActive);
        setContentView(R.layout.personal__read_history_view);

        final ReaderFeature readerFeature = context.queryFeature(ReaderFeature.class);
        PageHeaderView phvHeader = (PageHeaderView) findViewById(R.id.personal__read_history_view__header);
        phvHeader.setTheme(readerFeature.getTheme());
        phvHeader.setCenterTitle(R.string.bookshelf__add_book_menu_view__browse_record);
        View rightButtonView = phvHeader.addRightButtonView(getString(R.string.personal__read_history__clear));
        rightButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing listed, the clear button does nothing and no dialog opens.
                if (mHistoryAdapter.getReadHistories().size() > 0) {
                    clearLocalReadHistory();
                }
            }
        });
        DkListView lvLocalReadHistory = (DkListView) findViewById(R.id.personal__read_history_view__list);
        mHistoryAdapter = new HistoryAdapter(getContext());
        lvLocalReadHistory.setAdapter(mHistoryAdapter);
        lvLocalReadHistory.setOnItemClickListener(new ItemsView.OnItemClickListener() {
            @Override
            public void onItemClick(ItemsView view, View itemView, final int position) {
                // The entry is matched to a shelf book by its id; the branches below differ by
                // whether one is found.
                final ReadHistory readHistory = mHistoryAdapter.getItem(position);
                Book book = Bookshelf.get().findBookByUuid(readHistory.mBookId);
                if (book != null) {
                    // Temporary shelf books open the store home page, not the reader.
                    if (book.isTemporary()) {
                        WebPageHelper.showBookHomePage(ManagedContext.of(getContext()), 0, readHistory.mBookId, null);
                    } else if (book.getBookSourceType() == -1 || book.getBookSourceType() == 3) {
                        if (new File(book.getBookPath()).exists()) {
                            readerFeature.openBook(readHistory.mBookId, null);
                        } else {
                            removeReadHistoryByBookId(readHistory, position);
                        }
                    } else {
                        readerFeature.openBook(readHistory.mBookId, null);
                    }
                } else if (readHistory.mBookSourceType == -1 || readHistory.mBookSourceType == 3) {
                    File file = new File(readHistory.mBookPath);
                    if (file.exists()) {
                        readerFeature.openBook(Bookshelf.get().addTemporaryLocalBook(file));
                    } else {
                        removeReadHistoryByBookId(readHistory, position);
                    }
                } else {
                    WebPageHelper.showBookHomePage(ManagedContext.of(getContext()), 0, readHistory.mBookId, null);
                }
            }
        });
    }

    /**
     * Asks for confirmation before wiping the whole history; cancel and no leave everything as is.
     */
    private void clearLocalReadHistory() {
        ConfirmDialogBox dlgClear = new ConfirmDialogBox(getContext());
        dlgClear.setPrompt(R.string.personal__read_history__clear_all);
        dlgClear.setCancelLabel(R.string.general__shared__cancel);
        dlgClear.setOkLabel(R.string.personal__read_history__clear);
        dlgClear.setCancelOnBack(true);
        dlgClear.setCancelOnTouchOutside(true);
        dlgClear.open(new OkNoCancelDialog.OnOkNoCancelListener() {
            @Override
            public void onOk(OkNoCancelDialog dialog) {
                // Storage is cleared off the UI thread, while the list below is emptied at once
                // without waiting for it.
                PooledThread.run(new Runnable() {
                    @Override
                    public void run() {
                        Bookshelf.get().clearReadHistory();
                    }
                });
                // Because setData marks data as set, the adapter now shows the empty view, not the
                // loading circle.
                mHistoryAdapter.setData(new ArrayList<ReadHistory>());
            }

            @Override
            public void onCancel(OkNoCancelDialog dialog) {
            }

            @Override
            public void onNo(OkNoCancelDialog dialog) {
            }
        });
    }

    /**
     * Asks for confirmation, then removes the entry at index from the adapter and every stored
     * entry for that book id from storage.
     */
    private void removeReadHistoryByBookId(final ReadHistory book, final int index) {
        ConfirmDialogBox dlgClear = new ConfirmDialogBox(getContext());
        dlgClear.setPrompt(R.string.personal__read_history__clear_read_history);
        dlgClear.setCancelLabel(R.string.general__shared__cancel);
        dlgClear.setOkLabel(R.string.general__shared__ok);
        dlgClear.setCancelOnBack(true);
        dlgClear.setCancelOnTouchOutside(true);
        dlgClear.open(new OkNoCancelDialog.OnOkNoCancelListener() {
            @Override
            public void onOk(OkNoCancelDialog dialog) {
                PooledThread.run(new Runnable() {
                    @Override
                    public void run() {
                        Bookshelf.get().removeReadHistory(book.mBookId);
                    }
                });
                List<ReadHistory> list = mHistoryAdapter.getReadHistories();
                // Removes in place from the adapter's own list, so index must still point at the
                // tapped entry.
                list.remove(index);
                // A copy is passed because setData clears the adapter's list before adding;
                // passing that same list would leave it empty.
                mHistoryAdapter.setData(new ArrayList<ReadHistory>(list));
            }

            @Override
            public void onCancel(OkNoCancelDialog dialog) {
            }

            @Override
            public void onNo(OkNoCancelDialog dialog) {
            }
        });
    }

    /**
     * Runs on every activation, so the history is reloaded each time the page comes back.
     */
    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // The view is logged only on the first activation, tagged with the page that opened it.
        if (firstTime) {
            HashMap<String, String> map = new HashMap<>();
            map.put("from", mFrom);
            AutoLogManager.get().onView(getContentView(), map);
        }

        // Sets the flag only if it is not already set, so the write happens on the first visit
        // alone.
        if (!PersonalPrefs.get().getShowBookshelfMenuReadHistoryOnce()) {
            PersonalPrefs.get().setShowBookshelfReadMenuHistoryOnce(true);
        }

        // The list is gathered in onSessionTry and published only from onSessionClosed; the
        // succeeded and failed callbacks do nothing, so whatever was gathered is what gets shown.
        new WebSession() {
            // Each activation builds a new session with its own empty list, so entries from
            // earlier loads are not added twice.
            private List<ReadHistory> mReadHistories = new ArrayList<>();

            @Override
            protected void onSessionTry() {
                mReadHistories.addAll(Bookshelf.get().getStoreReadHistoryList());
            }

            @Override
            protected void onSessionFailed() {

            }

            @Override
            protected void onSessionClosed() {
                super.onSessionClosed();
                // setData copies the result into the adapter and marks data as set, which swaps
                // the loading circle for the list or the empty view.
                mHistoryAdapter.setData(mReadHistories);
            }

            @Override
            protected void onSessionSucceeded() {

            }
        }.open();
    }

    /**
     * Holds its own copy of the history entries and builds the row views; the rest of the
     * controller reads and replaces that list through getReadHistories and setData.
     */
    private static class HistoryAdapter extends ItemsAdapterBase {
        private final List<ReadHistory> mReadHistories = new ArrayList<>();
        private Context mContext;
        private final ItemViewExposeLogger mItemViewExposeLogger;
        /**
         * False until the first setData; decides whether an empty list means still loading or
         * truly empty.
         */
        private boolean mHasSetData;
        /**
         * Applied in order to every cover: center crop first, then corners rounded by 1 dp.
         */
        private BitmapTransformation[] mTransformations;

        public HistoryAdapter(Context context) {
            mContext = context;
            mItemViewExposeLogger = new ItemViewExposeLogger(AutoLogManager.get());
            int radius = UiUtils.dip2px(mContext, 1);
            mTransformations = new BitmapTransformation[]{
                    new CenterCrop(mContext),
                    new GlideRoundTransformCore(mContext, radius)
            };
        }

        /**
         * Clears, then copies from the argument, so the argument must not be this adapter's own
         * list.
         */
        public void setData(List<ReadHistory> readHistories) {
            mHasSetData = true;
            mReadHistories.clear();
            mReadHistories.addAll(readHistories);
            notifyItemsChanged();
        }

        /**
         * Returns the live list, not a copy; callers that change it must pass a copy to setData to
         * refresh the rows.
         */
        public List<ReadHistory> getReadHistories() {
            return mReadHistories;
        }

        @Override
        public View getEmptyView(View contentView, ViewGroup parent) {
            // Before any data arrives a loading circle is shown; afterwards the empty layout is
            // shown, with a button that navigates to the store.
            if (mHasSetData) {
                View emptyView = LayoutInflater.from(mContext).inflate(R.layout.personal__read_history_empty_view, parent, false);
                emptyView.findViewById(R.id.personal__read_history_empty_view__go_bookstore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ManagedContext.of(mContext)
                                .queryFeature(ReaderFeature.class)
                                .navigate("evlerio-reader://store", null, false, null);
                    }
                });
                return emptyView;
            } else {
                return new LoadingCircleViewCore(mContext);
            }
        }

        @Override
        public int getItemCount() {
            return mReadHistories.size();
        }

        @Override
        public ReadHistory getItem(int position) {
            return mReadHistories.get(position);
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            ViewHolder myHolder;
            View itemView;
            // Recycled rows reuse the holder kept in the view's tag, so child views are looked up
            // only once per row.
            if (convertView == null) {
                itemView = LayoutInflater.from(mContext).inflate(R.layout.personal__read_history_item_view, parent, false);
                myHolder = new ViewHolder(itemView);
                itemView.setTag(myHolder);
            } else {
                itemView = convertView;
                myHolder = (ViewHolder) itemView.getTag();
            }
            final ReadHistory readHistory = getItem(position);
            // An online cover is loaded from its URI when present; otherwise the local cover
            // resource for the book id is used, with the format's default cover as placeholder and
            // on error.
            if (TextUtils.isEmpty(readHistory.mOnlineCoverUri)) {
                Glide.with(mContext)
                        .load(new BookCoverLoader.BookCoverResource(readHistory.mBookId, readHistory.mLocalCoverUri))
                        .asBitmap()
                        .placeholder(BookCoverLoader.with(mContext).getDefaultCoverResourceId(readHistory.mBookFormatName))
                        .error(BookCoverLoader.with(mContext).getDefaultCoverResourceId(readHistory.mBookFormatName))
                        .transform(mTransformations)
                        .into(myHolder.mImageView);
            } else {
                Glide.with(mContext).load(readHistory.mOnlineCoverUri).transform(mTransformations).into(myHolder.mImageView);
            }
            myHolder.mTitle.setText(readHistory.mBookName);
            (myHolder).mReadDate.setText(ReaderUi.formatDate(mContext, readHistory.mLastReadingDate));
            (myHolder).mAuthor.setText(readHistory.mAuthor);
            final ViewHolder viewHolder = myHolder;
            // The shelf lookup at bind time decides which of the two labels shows; missing or
            // temporary books can be added.
            final Book book = Bookshelf.get().findBookByUuid(readHistory.mBookId);
            // 书架上没有的书或临时书籍，允许加入书架
            if (book == null || book.isTemporary()) {
                (viewHolder).mAddToBookshelf.setVisibility(View.VISIBLE);
                (viewHolder).mAddedToBookshelf.setVisibility(View.GONE);
            } else {
                (viewHolder).mAddToBookshelf.setVisibility(View.GONE);
                (viewHolder).mAddedToBookshelf.setVisibility(View.VISIBLE);
            }

            // The audio check comes first, so an id passing both checks shows only the audio
            // badge.
            if (Book.checkAudioId(readHistory.mBookId)) {
                viewHolder.mSignView.setVisibility(View.VISIBLE);
                // 耳朵听书标志
                viewHolder.mSignView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.general__book_cover_view__sound));
            } else if (Book.checkComicId(readHistory.mBookId)) {
                viewHolder.mSignView.setVisibility(View.VISIBLE);
                // 漫画标志
                viewHolder.mSignView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.general__book_cover_view__comic));
            } else {
                viewHolder.mSignView.setVisibility(View.GONE);
            }

            // The listener is set again on each bind, so it uses this row's entry and the shelf
            // book found above.
            viewHolder.mAddToBookshelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file route is taken for source type -1, or for type 3 when the book is
                    // not on the shelf; every other case goes through the store fetch.
                    if (readHistory.mBookSourceType == -1 || (book == null && readHistory.mBookSourceType == 3)) {
                        File file = new File(readHistory.mBookPath);
                        if (file.exists()) {
                            // The file is registered as a temporary book, then its file is added
                            // to the shelf; a non-empty result counts as success. This local book
                            // hides the book captured from the bind.
                            Book book = Bookshelf.get().addTemporaryLocalBook(file);
                            List<Book> addBooks = Bookshelf.get().addLocalBooks(book.getBookFile());
                            if (addBooks != null && addBooks.size() > 0) {
                                viewHolder.mAddToBookshelf.setVisibility(View.GONE);
                                viewHolder.mAddedToBookshelf.setVisibility(View.VISIBLE);
                            } else {
                                DkToast.makeText(mContext, mContext.getString(R.string.personal__read_history__add_bookshelf_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            DkToast.makeText(mContext, mContext.getString(R.string.bookshelf__shared__file_not_exist), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Store route: a waiting dialog stays up until the fetch answers, and both
                        // callbacks dismiss it.
                        DkStoreBookUuid dkStoreBookUuid = new DkStoreBookUuid(readHistory.mBookId);
                        final String bookId = dkStoreBookUuid.getBookId();
                        final WaitingDialogBox waitingDialogBox = new WaitingDialogBox(mContext);
                        waitingDialogBox.show();
                        // Ids shorter than 32 characters go through the fiction-detail fetch and
                        // are cast to DkStoreFictionDetail; a 32-character id goes through the
                        // book-detail fetch instead.
                        if (bookId.length() < 32) {
                            DkStore.get().fetchFictionDetail(bookId, true, new DkStore.FetchBookDetailHandler() {
                                @Override
                                public void onFetchBookDetailOk(final DkStoreItem item) {
                                    waitingDialogBox.dismiss();
                                    DkStoreFictionDetail book = (DkStoreFictionDetail) item;
                                    Book addBook = Bookshelf.get().addBook(book);
                                    if (addBook != null) {
                                        viewHolder.mAddToBookshelf.setVisibility(View.GONE);
                                        viewHolder.mAddedToBookshelf.setVisibility(View.VISIBLE);
                                    } else {
                                        DkToast.makeText(mContext, mContext.getString(R.string.personal__read_history__add_bookshelf_failed), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFetchBookDetailError(String error) {
                                    waitingDialogBox.dismiss();
                                    DkToast.makeText(mContext, mContext.getString(R.string.personal__read_history__add_bookshelf_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            DkStore.get().fetchBookDetail(bookId, false, new DkStore.FetchBookDetailHandler() {
                                @Override
                                public void onFetchBookDetailOk(final DkStoreItem item) {
                                    waitingDialogBox.dismiss();
                                    Book addBook = Bookshelf.get().addBook(item);
                                    if (addBook != null) {
                                        viewHolder.mAddToBookshelf.setVisibility(View.GONE);
                                        viewHolder.mAddedToBookshelf.setVisibility(View.VISIBLE);
                                    } else {
                                        DkToast.makeText(mContext, mContext.getString(R.string.personal__read_history__add_bookshelf_failed), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFetchBookDetailError(String error) {
                                    waitingDialogBox.dismiss();
                                    DkToast.makeText(mContext, mContext.getString(R.string.personal__read_history__add_bookshelf_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });

            // The whole row becomes one accessibility item, read out as the book name.
            ViewCompat.setImportantForAccessibility(itemView, View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            itemView.setContentDescription(readHistory.mBookName);
            // Exposure is reported on every bind, including when a recycled row is bound again.
            reportItemViewExposed(position, itemView);
            return itemView;
        }

        /**
         * Logs that a row was seen, with the book id and whether its source type counts as a store
         * book, passed as "true" or "false". Any Throwable is caught, so a logging failure cannot
         * break row binding.
         */
        private void reportItemViewExposed(int position, View itemView) {
            try {
                ReadHistory readHistory = getItem(position);
                HashMap<String, String> additionalParams = new HashMap<>();
                additionalParams.put("bi", readHistory.mBookId);
                additionalParams.put("isStoreBook", BookSourceType.isFromEvleRio(readHistory.mBookSourceType) + "");
                mItemViewExposeLogger.onView(position, itemView, additionalParams);
            } catch (Throwable e) {
            }
        }

        /**
         * Caches a row's child views so rebinding skips the findViewById lookups.
         */
        private static class ViewHolder {
            private ImageView mImageView;
            private TextView mAddToBookshelf;
            private TextView mAddedToBookshelf;
            private TextView mAuthor;
            private ImageView mSignView;
            private TextView mTitle;
            private TextView mReadDate;

            private ViewHolder(View itemView) {
                mImageView = (ImageView) itemView.findViewById(R.id.personal__read_history_item_view__image);
                mTitle = (TextView) itemView.findViewById(R.id.personal__read_history_item_view__name);
                mAuthor = (TextView) itemView.findViewById(R.id.personal__read_history_item_view__author);
                mAddToBookshelf = (TextView) itemView.findViewById(R.id.personal__read_history_item_view_add_bookshelf);
                mAddedToBookshelf = (TextView) itemView.findViewById(R.id.personal__read_history_item_view_add_bookshelf_done);
                mSignView = (ImageView) itemView.findViewById(R.id.personal__read_history_item_sign__image);
                mReadDate = (TextView) itemView.findViewById(R.id.personal__read_history_item_view__read_date);
            }
        }
    }
}
