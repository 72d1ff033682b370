/*
 * Shows one recently read book as a list row and keeps the row's action button in step with the
 * book's shelf state. render fills in the cover, title and author, looks the book up on the shelf,
 * and registers a transfer observer whose status changes re-run setupActionView. A click on the
 * button opens the book, shows download progress, or adds the book to the shelf from its stored
 * JSON detail and starts a download. mBook and mActionView are shared by the click handler, the
 * observer listener and the helpers, so render must run before any of them act.
 */
package com.evlerio.reader.ui.personal.book.collection;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.net.UriUtils;
import com.evlerio.einkreader.EInkBookActionView;
import com.evlerio.einkreader.R;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.route.RouteUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItemDetail;
import com.evlerio.reader.ui.bookshelf.BookActionAssistant;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.personal.cloud.BooksTransferObserver;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentBookRender implements BookCollectionRender {

    /**
     * isViewValid uses this tag to check that a recycled view was inflated by onCreateView for
     * this kind of row.
     */
    private final String VIEW_TAG = "RecentBookRender";

    private RecentBookInfo mRecentBookInfo;

    private ManagedContextBase mContext;

    private ReaderFeature mReaderFeature;

    private EInkBookActionView mActionView;

    private Book mBook;

    private BooksTransferObserver mTransferObserver;

    public RecentBookRender(ManagedContextBase context, RecentBookInfo recentBookInfo) {
        mContext = context;
        mRecentBookInfo = recentBookInfo;
        mReaderFeature = context.queryFeature(ReaderFeature.class);
    }

    @Override
    public boolean isViewValid(View view) {
        // VIEW_TAG is never null, so a view with no tag or another string tag fails the check.
        return TextUtils.equals(VIEW_TAG, (CharSequence) view.getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.shelf_collection__recent_book__item_view, viewGroup, false);
        view.setTag(VIEW_TAG);
        return view;
    }

    @Override
    public void render(View view) {
        ImageView imageView = view.findViewById(R.id.book_collection__item_view__cover);
        TextView titleView = view.findViewById(R.id.shelf_collection__recent_book__title);
        TextView authorView = view.findViewById(R.id.shelf_collection__recent_book__autore);
        // Kept in a field because the click handler and the observer callback update it after
        // render returns. The EDIT action set next is replaced by setupActionView at the end of
        // render.
        mActionView = (EInkBookActionView) view.findViewById(R.id.shelf_collection__recent_book__action_view);
        mActionView.setEnabled(true);
        mActionView.setAction(BookActionAssistant.BookAction.EDIT);

        // mBook stays null when the recent book is not on the shelf. The button then shows
        // DOWNLOAD, and a click adds the book.
        mBook = Bookshelf.get().findBookByUuid(mRecentBookInfo.bookId.getValidBookId());
        // A recycled action view may still carry an observer tagged by an earlier render. Clearing
        // its listener stops it from updating this view for the old book before this render tags
        // its own observer.
        BooksTransferObserver booksTransferObserver = (BooksTransferObserver) mActionView.getTag(R.id.eink_general__shared__recent_book__observer);
        if (booksTransferObserver != null) {
            booksTransferObserver.setListener(null);
        }
        registTransferObserver();

        mActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the book in the top activity's reader when it is linear or serial, in
                // NORMAL state, or transferred to 100 percent.
                if (mBook != null && (mBook.isLinear() || mBook.isSerial()
                                || mBook.getBookState() == BookState.NORMAL
                                || mBook.getTransferPercentage() >= 100f)) {
                    ManagedContext activity = ManagedContext.of(DkApp.get().getTopActivity());
                    ReaderFeature readerFeature = activity.queryFeature(ReaderFeature.class);
                    readerFeature.openBook(mBook);
                    return;
                }
                // A running or partial transfer only refreshes the progress. The percentage is
                // scaled to 0..1, so 45 becomes 0.45.
                if (mBook != null && (mBook.getBookState() == BookState.DOWNLOADING
                        || mBook.getTransferPercentage() < 100f && mBook.getTransferPercentage() > 0f)) {
                    mActionView.setAction(BookActionAssistant.BookAction.DOWNLOADING, mBook.getTransferPercentage() / 100f);

                } else {
                    // Order matters here: checkDownloadBook acts on the mBook that addBookToShelf
                    // has just set.
                    addBookToShelf();
                    setupActionView();
                    checkDownloadBook();
                }
            }
        });

        Glide.with(DkApp.get()).load(UriUtils.convertCoverUri(mRecentBookInfo.onlineCoverUri)).into(imageView);
        titleView.setText(mRecentBookInfo.title);
        authorView.setText(mRecentBookInfo.author);
        setupActionView();
    }

    @Override
    public void onItemClick() {
        RouteUtils.routeToBookDetail((Context) mContext, mRecentBookInfo.bookId.getValidBookId());
    }

    @Override
    public boolean matchingString(String searchTarget) {
        // Case-insensitive substring match, returning true when either the title or the author
        // contains the target.
        boolean isTitleMatch = mRecentBookInfo.title.toLowerCase().contains(searchTarget.toLowerCase());
        if (!isTitleMatch && mRecentBookInfo.author.toLowerCase().contains(searchTarget.toLowerCase())) {
            return true;
        }
        return isTitleMatch;
    }

    /**
     * Picks the action by precedence. No shelf book or CLOUD_ONLY gives DOWNLOAD. Linear, NORMAL
     * or a complete transfer gives READ. An active or partial transfer gives DOWNLOADING with
     * progress. A book matching none of these keeps its current action.
     */
    private void setupActionView() {
        if (mBook == null) {
            mActionView.setAction(BookActionAssistant.BookAction.DOWNLOAD);
            return;
        }

        if (mBook.getBookState() == BookState.CLOUD_ONLY) {
            mActionView.setAction(BookActionAssistant.BookAction.DOWNLOAD);
            return;
        }

        if (mBook.isLinear() || mBook.getBookState() == BookState.NORMAL
                || mBook.getTransferPercentage() >= 100f) {
            mActionView.setAction(BookActionAssistant.BookAction.READ);
            return;
        }

        if (mBook.getBookState() == BookState.DOWNLOADING
                || (mBook.getTransferPercentage() < 100f && mBook.getTransferPercentage() > 0f)) {
            mActionView.setAction(BookActionAssistant.BookAction.DOWNLOADING, mBook.getTransferPercentage() / 100f);
        }
    }

    /**
     * Creates at most one observer per render and points its listener at setupActionView. The
     * observer is tagged on the action view so a later render of the same view can detach it.
     */
    private void registTransferObserver() {
        if (mBook == null) {
            return;
        }

        if (mTransferObserver == null) {
            mTransferObserver = new BooksTransferObserver(mBook);
        }
        mTransferObserver.setListener(new BooksTransferObserver.OnBookStatusChangedListener() {
            @Override
            public void onStatusChanged() {
                setupActionView();
            }
        });

        mActionView.setTag(R.id.eink_general__shared__recent_book__observer, mTransferObserver);
    }

    private void addBookToShelf() {
        String bookId = "";
        DkStoreItemDetail dkStoreItemDetail = null;
        JSONObject jsonObject = null;
        try {
            // The id is read from book_id, then fiction_id, then comic_id. A parse error leaves
            // the id empty, which leads to the toast and return below.
            jsonObject = new JSONObject(mRecentBookInfo.detail);
            bookId = jsonObject.optString("book_id");
            if(TextUtils.isEmpty(bookId)){
                bookId = jsonObject.optString("fiction_id");
            }
            if(TextUtils.isEmpty(bookId)){
                bookId = jsonObject.optString("comic_id");
            }
        } catch (Throwable e) {
        }
        if (TextUtils.isEmpty(bookId)) {
            Context context = (Context) mContext;
            DkToast.makeText(context, "加书架失败", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // An id accepted by Book.checkBookId is parsed as a book detail, and any other id as a
            // fiction detail.
            if (Book.checkBookId(bookId)) {
                dkStoreItemDetail = new DkStoreBookDetail(jsonObject);
            } else {
                dkStoreItemDetail = new DkStoreFictionDetail(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DkToast.makeText((Context) mContext, "加书架失败", Toast.LENGTH_LONG).show();
        }
        // If parsing threw, the toast has already been shown and mBook keeps its previous value.
        if (dkStoreItemDetail != null) {
            mBook = Bookshelf.get().addBook(dkStoreItemDetail);
        }
    }

    /**
     * Downloads only a shelf book that is neither serial nor linear and whose uuid passes
     * Book.checkBookId. The observer is registered first so progress reaches the button, and then
     * the shelf is told its items changed.
     */
    private void checkDownloadBook() {
        if (mBook == null || mBook.isSerial() || mBook.isLinear()) {
            return;
        }

        if (Book.checkBookId(mBook.getBookUuid())) {
            if (mBook.isLinear()) {
                return;
            }
            registTransferObserver();
            mReaderFeature.downloadBooks(null, mBook);
            Bookshelf.get().notifyItemsChanged();
        }
    }
}
