/*
 * Shares one or more books to a social platform. On first activation it can first swap every given
 * book id for a new id through the personal-center service, then it hands off to the base class
 * shareBooks. When share fields are missing or the platform is weibo, the base class calls back
 * into getShareBookData here. That method fetches details for every id, fills the missing title,
 * link, cover and summary from them, and then either posts through the WeChat path or opens a
 * Weibo dialog. Each network step replaces the shared mSession so that the loading dialog's cancel
 * acts on the current request. Failures go to the callback, or to a toast when no callback is set.
 */
package com.evlerio.reader.ui.account;

import android.text.TextUtils;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.ui.DialogBox;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkShareBook;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public class SnsShareBookController extends SnsShareController{
    /**
     * Book ids to share. After a successful getNewIdForShare they are replaced by the converted
     * ids, so getShareBookData and the share link use the converted ones.
     */
    private String[] mBookIds;
    /**
     * When true, onActive converts the ids before anything else is shared.
     */
    private final boolean mNeedTransferId;
    /**
     * Trace ids paired with mBookIds by index; a book whose index is past the end of this array
     * gets an empty trace id.
     */
    private String[] mTraceIds;

    public SnsShareBookController(ManagedContextBase context, boolean needNewId, String type,
                                  String url, String title, String summary,
                                  String picuri, String[] bookId,String[] traceId, ShareCallBack callback) {
        // Same as the full constructor with isAudioBook set to false.
        this(context, needNewId, type, url, title, summary, picuri, bookId, traceId, false, callback);
    }

    public SnsShareBookController(ManagedContextBase context, boolean needNewId, String type,
                                  String url, String title, String summary,
                                  String picuri, String[] bookId, String[] traceId,boolean isAudioBook, ShareCallBack callback) {
        super(context, type, url, title, summary, picuri,isAudioBook, callback);
        mNeedTransferId = needNewId;
        mBookIds = bookId;
        mTraceIds = traceId;
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // Only the first activation starts the flow, so reactivating the controller does not start
        // a second share.
        if (first) {
            if (mNeedTransferId) {
                getNewIdForShare();
            } else {
                shareBooks();
            }
        }
    }

    /**
     * Converts ids one at a time and stops at the first non-zero status, so a short list marks
     * failure. For example, with three ids and the second lookup failing, list holds one entry and
     * onSessionSucceeded reports share_failed instead of sharing.
     */
    private void getNewIdForShare() {
        showLoadingDialog();
        mSession = new WebSession(DkSessionConfig.VALUE) {
            WebQueryResult<String> mResult = new WebQueryResult<>();
            List<String> list = new ArrayList<>();

            @Override
            protected void onSessionTry() throws Exception {
                DkPersonalCenterService service = new DkPersonalCenterService(this, null);
                for (int i = 0; i < mBookIds.length; ++i) {
                    mResult = service.getNewId(mBookIds[i]);
                    if (mResult.mStatusCode != 0) {
                        break;
                    }
                    list.add(mResult.mValue);
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // A dialog cancel has already reported to the callback, so nothing more is shown.
                if (mIsCancelled) {
                    return;
                }

                if (list.size() != mBookIds.length) {
                    hideLoadingDialog();
                    String message = getString(R.string.share_failed);
                    if (mCallBack != null) {
                        mCallBack.onFail(message);
                        // Cleared so this controller cannot report through the same callback
                        // again.
                        mCallBack = null;
                    } else {
                        DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Order is kept, so the new id at index i replaces the old one and mTraceIds still
                // pairs with it by index.
                mBookIds = list.toArray(new String[]{});
                // The loading dialog opened at the start is still showing, and showLoadingDialog
                // opens it only when it is not, so this does not stack a second one.
                shareBooks();
            }

            @Override
            protected void onSessionFailed() {
                if (mIsCancelled) {
                    return;
                }
                hideLoadingDialog();
                String message = getString(R.string.share_failed);
                if (mCallBack != null) {
                    mCallBack.onFail(message);
                    mCallBack = null;
                } else {
                    DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onSessionClosed() {
                // Reset so the next session does not start out treated as cancelled.
                mIsCancelled = false;
            }
        };
        mSession.open();
    }

    /**
     * Looks up the details of every id and then shares them. Unlike the conversion loop, a failed
     * lookup is skipped and the loop goes on, but any skipped book still fails the whole share
     * below.
     */
    @Override
    protected void getShareBookData() {
        final List<DkShareBook> list = new ArrayList<>();
        mSession = new WebSession(DkSessionConfig.VALUE) {
            WebQueryResult<DkShareBook> mResult = new WebQueryResult<>();

            @Override
            protected void onSessionTry() throws Exception {
                PersonalAccount account = AccountManager.get().getAccount(PersonalAccount.class);
                DkStoreBookService storeBookService = new DkStoreBookService(this, account);
                for (int i = 0; i < mBookIds.length; ++i) {
                    String newId = mBookIds[i];
                    mResult = storeBookService.getBookDetailByNewId(newId.trim());
                    if (mResult.mStatusCode == 0) {
                        DkShareBook book = mResult.mValue;
                        // If the trace array is shorter, e.g. two ids and one trace id, the second
                        // book gets an empty trace id.
                        book.mTraceId = mTraceIds.length > i ? mTraceIds[i] :"";
                        list.add(book);
                    }
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (mIsCancelled) {
                    return;
                }

                // For example, three ids with one failed lookup leave two books, which is not a
                // match, so get_share_book_detail_fail is reported.
                if (list.size() != mBookIds.length) {
                    hideLoadingDialog();
                    String message = getString(R.string.get_share_book_detail_fail);
                    if (mCallBack != null) {
                        mCallBack.onFail(message);
                        mCallBack = null;
                    } else {
                        DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Fills only the fields that are still empty, so values passed to the constructor
                // win over fetched ones.
                checkNeedParams(list);
                // Only exactly "weibo" opens the dialog; the loading dialog stays up until the
                // Weibo dialog has shown.
                if (!mPlatform.equals("weibo")) {
                    shareForWeiXin();
                } else {
                    SinaShareDialog dlg = new SinaShareBookDialog(getActivity(), mUrl, list, mCallBack);
                    dlg.setOnShowListener(new DialogBox.OnShowListener() {
                        @Override
                        public void onShow(DialogBox dialog) {
                            hideLoadingDialog();
                        }
                    });
                    dlg.show();
                }
            }

            @Override
            protected void onSessionFailed() {
                if (mIsCancelled) {
                    return;
                }
                hideLoadingDialog();
                String message = getString(R.string.get_share_book_detail_fail);
                if (mCallBack != null) {
                    mCallBack.onFail(message);
                    mCallBack = null;
                } else {
                    DkToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onSessionClosed() {
                mIsCancelled = false;
            }
        };
        mSession.open();
    }

    /**
     * Fills each empty share field from the fetched books, mostly from the first book. With no
     * books it changes nothing.
     */
    private void checkNeedParams(List<DkShareBook> list) {
        if (list.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(mUrl)) {
            // The link is built from every id in mBookIds, which are the converted ids when
            // conversion ran.
            mUrl = DkServerUriConfig.get().getBookShareUrl(mBookIds);
        }
        if (TextUtils.isEmpty(mTitle)) {
            // One book gives its own title; more books use the multi-book format filled with the
            // count, e.g. 3.
            mTitle = list.size() == 1 ?
                    list.get(0).getTitle() :
                    String.format(getString(R.string.share__book_to_weixin_multi_title), Integer.valueOf(list.size()));
        }
        if (TextUtils.isEmpty(mPicUrl)) {
            mPicUrl = list.get(0).mCoverUri;
        }
        if (TextUtils.isEmpty(mSummary)) {
            // Audio books take the first book's own summary; other books get the generated list of
            // titles.
            if (mIsAudioBook) {
                mSummary = list.get(0).mSummary;
            } else {
                mSummary = generateWeixinSummary(list);
            }
        }
    }

    /**
     * Builds the summary from a single-book or multi-book prefix. Titles are appended only for
     * more than one book, and at most five are listed. For seven books, titles 0 to 4 are added
     * with a separator after each of the first four, then index 5 adds "..." and index 6 adds
     * nothing. A single book yields the prefix alone.
     */
    private String generateWeixinSummary(List<DkShareBook> list) {
        String message = getString(list.size() == 1 ?
                R.string.share__book_to_weixin_single :
                R.string.share__book_to_weixin_multi);
        for (int i = 0; i < list.size(); i++) {
            DkShareBook book = list.get(i);
            if (list.size() > 1) {//多本
                if (i < 5) {
                    message += String.format(getString(R.string.general__shared__book_title_marks), book.getTitle());
                    // The separator goes between listed titles only: never after the last book and
                    // never after the fifth title.
                    if (i < list.size() - 1 && i < 4) {
                        message += "、";
                    }
                } else if (i == 5) {
                    message += "...";

                }
            }
        }
        return message;
    }

}
