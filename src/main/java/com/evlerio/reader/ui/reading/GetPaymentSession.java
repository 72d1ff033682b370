/*
 * Fetches payment page data for a locked chapter or book and applies it to a chapter status view.
 * onSessionTry runs the store query, then onSessionSucceeded or onSessionFailed writes the result
 * into a shared server-info holder and switches the view to the free section or the not-purchased
 * state. The view is held weakly. Each callback acts only if the view still exists and its
 * serverInfo() is the same holder object this session was built with, so a session that finishes
 * after the view moved on to a newer holder changes nothing.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkStoreOrderService;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class GetPaymentSession extends WebSession {
    /**
     * Assigned only in onSessionTry, and read by onSessionSucceeded.
     */
    WebQueryResult<JSONObject> mWebQueryResult;
    private final long mChapterIndex;
    private final boolean mBlockForDkFree;
    private final LoginAccountInfo mLoginAccountInfo;
    private final String mBookUuid;
    private final String mChapterId;
    private final Optional<JSONObject> mServerInfo;
    private final DkBook mDkBook;
    /**
     * Held weakly so a pending session does not keep a discarded status view in memory.
     */
    private WeakReference<ChapterPageStatusView> mChapterPageStatusReference;


    public GetPaymentSession(ChapterPageStatusView chapterPageStatus,
                             Optional<JSONObject> serverInfo,
                             LoginAccountInfo loginAccountInfo,
                             DkBook book, long chapterIndex,
                             String bookUuid, String chapterId,
                             boolean blockForDkFree) {
        super(DefaultSessionConfig.VALUE);
        mChapterPageStatusReference = new WeakReference<>(chapterPageStatus);
        mServerInfo = serverInfo;
        mLoginAccountInfo = loginAccountInfo;
        mDkBook = book;
        mChapterIndex = chapterIndex;
        mBookUuid = bookUuid;
        mChapterId = chapterId;
        mBlockForDkFree = blockForDkFree;

        mWebQueryResult = null;
    }

    @Override
    protected void onSessionTry() throws Exception {
        ChapterPageStatusView view = mChapterPageStatusReference.get();
        // Identity comparison: the query runs only while the view still points at the holder
        // captured at construction.
        if (view != null && view.serverInfo() == mServerInfo) {
            DkStoreOrderService service = new DkStoreOrderService(this, mLoginAccountInfo);
            // Serial books are priced per chapter, with the chapter index narrowed to int for the
            // call; any other book type uses the whole-book price and no chapter id.
            if (mDkBook.getBookType() == BookType.SERIAL) {
                short price = view.serialFeature().getSerialChapterPrice(mChapterIndex);
                mWebQueryResult = service.getPayUi(mBookUuid, mChapterId, (int) mChapterIndex, price);
            } else {
                int price = mDkBook.getBookPrice();
                mWebQueryResult = service.getPayUi(mBookUuid, price);
            }
        }
    }

    @Override
    protected void onSessionSucceeded() {
        ChapterPageStatusView view = mChapterPageStatusReference.get();
        if (view != null && !view.mReadingFeature.isQuiting()) {
            if (view.serverInfo() == mServerInfo) {
                // Status code 0 stores the returned JSON; any other code clears the holder to
                // null, but the view is still switched below.
                if (mWebQueryResult.mStatusCode == 0) {
                    mServerInfo.setValue(mWebQueryResult.mValue);
                } else {
                    mServerInfo.setValue(null);
                }

                // The flag captured at construction picks which screen follows, whatever the query
                // status was.
                if (mBlockForDkFree) {
                    view.showDkFreeSection();
                } else {
                    view.showChapterNotPurchased();
                }
            }
        }
    }

    @Override
    protected void onSessionFailed() {
        ChapterPageStatusView view = mChapterPageStatusReference.get();
        if (view != null && !view.mReadingFeature.isQuiting()) {
            if (view.serverInfo() == mServerInfo) {
                // The same holder as mServerInfo, which the check above confirms, is cleared
                // before showing the not-purchased state.
                view.serverInfo().setValue(null);
                view.showChapterNotPurchased();
            }
        }
    }
}
