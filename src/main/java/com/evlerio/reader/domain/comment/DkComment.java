/*
 * A process-wide single instance that calls comment web services to fetch a book's comment count
 * and to post a rated comment, and reports each result through a handler the caller supplies. Both
 * operations run inside a session's try step. They first convert the given id through
 * DkPersonalCenterService.getNewId and then pass the converted value to DkCommentService. Posting
 * first resolves the user account asynchronously. It then closes any earlier posting session that
 * can still be reached and opens a new relogin-capable session.
 */
package com.evlerio.reader.domain.comment;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.store.DkCommentInfo;
import com.evlerio.reader.domain.store.DkCommentService;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.readercore.R;

import java.lang.ref.WeakReference;

public class DkComment implements Singleton {
    public static interface FetchCommentCountHandler {
        void onFetchCommentsOk(int count);

        void onFetchCommentsError(String error);
    }

    public static interface CommentBookHandler {
        void onCommentBookOk(DkCommentInfo dkCommentInfo);

        void onCommentBookError(String error);
    }

    /**
     * Holds the instance that startup installs and that get returns.
     */
    private static final SingletonWrapper<DkComment> sWrapper = new SingletonWrapper<DkComment>();

    private final Context mContext;
    private final AccountManager mAccountManager;
    /**
     * Points to the most recent posting session so the next post can close it. Being weak, this
     * reference does not by itself keep the session reachable.
     */
    private WeakReference<WebSession> mSessionReference;

    private DkComment(Context context, AccountManager accountManager) {
        mContext = context;
        mAccountManager = accountManager;
    }

    public static void startup(Context context, AccountManager accountManager) {
        sWrapper.set(new DkComment(context, accountManager));
    }

    public static DkComment get() {
        return sWrapper.get();
    }

    /**
     * The listener gets the count only when the status is 0. Any other status, or a failed
     * session, gives it the shared network-error string. The account used is whatever the account
     * manager holds when the try step runs; no account query is made first.
     */
    public void fetchCommentCount(final String bookId, final FetchCommentCountHandler listener) {
        (new WebSession(DkSessionConfig.VALUE) {
            private WebQueryResult<Integer> mResult = null;
            private WebQueryResult<String> mWebResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                // The converted id in mValue is the argument the count query below receives.
                mWebResult = new DkPersonalCenterService(this, null).getNewId(bookId);
                mResult = new DkCommentService(this, mAccountManager.getUserAccount())
                        .getBookCommentCount(mWebResult.mValue);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    listener.onFetchCommentsOk(mResult.mValue);
                } else {
                    listener.onFetchCommentsError(
                            mContext.getString(R.string.general__shared__network_error)
                    );
                }
            }

            @Override
            protected void onSessionFailed() {
                listener.onFetchCommentsError(
                        mContext.getString(R.string.general__shared__network_error)
                );
            }
        }).open();
    }

    /**
     * Every outcome reaches the handler. That covers server success, server errors, session
     * failure, and a failed account query, which falls back to the no-account string when its
     * error is empty.
     */
    public void addBookComment(final String workId, final int rating,
                               final String title, final String message, final CommentBookHandler handler) {
        mAccountManager.queryUserAccount(new AccountManager.QueryAccountListener() {
            @Override
            public void onQueryAccountOk(Account account) {
                // Runs before the new session opens, so an earlier post that is still running is
                // closed and only the latest session is tracked.
                closePreviousSession();

                String accountId = account.getAccountUuid();
                ReloginSession session = new ReloginSession(accountId, DkSessionConfig.VALUE) {
                    private WebQueryResult<DkCommentInfo> mResult = null;
                    private WebQueryResult<String> mWebResult = null;

                    @Override
                    public void onTry() throws Exception {
                        mWebResult = new DkPersonalCenterService(this, null).getNewId(workId);

                        String bookId = mWebResult.mValue;
                        mResult = new DkCommentService(this, account)
                                .addBookComment(bookId, rating, title, message);
                    }

                    @Override
                    public void onSucceed() {
                        // Status 0 and status 410013 both count as success and pass mValue on.
                        // Status 14 maps to the local-time error string. Any other status forwards
                        // the server's message, or the network-error string when that message is
                        // empty.
                        if (mResult.mStatusCode == 0 ||
                                mResult.mStatusCode == 410013) {
                            handler.onCommentBookOk(mResult.mValue);
                        } else if (mResult.mStatusCode == 14) {
                            handler.onCommentBookError(
                                    mContext.getString(R.string.general__shared__local_time_error));
                        } else {
                            if (!TextUtils.isEmpty(mResult.mStatusMessage)) {
                                handler.onCommentBookError(mResult.mStatusMessage);
                            } else {
                                handler.onCommentBookError(
                                        mContext.getString(R.string.general__shared__network_error));
                            }
                        }
                    }

                    @Override
                    public void onFail(String message) {
                        // The session's failure message is forwarded unchanged.
                        handler.onCommentBookError(message);
                    }


                    // Asks for another try only for status 1001, 1002 or 1003. For example, 1002
                    // gives true and 410013 gives false.
                    @Override
                    public boolean retryOnCondition() {
                        if (mResult.mStatusCode == 1001 ||
                                mResult.mStatusCode == 1002 ||
                                mResult.mStatusCode == 1003)
                            return true;
                        return false;
                    }
                };
                session.open();
                // Stored after open so that a later addBookComment call can close this session
                // through closePreviousSession.
                mSessionReference = new WeakReference<>(session);
            }

            @Override
            public void onQueryAccountError(Account account, String error) {
                if (TextUtils.isEmpty(error)) {
                    error = mContext.getString(R.string.reading__comment_view__publish_comment_no_account);
                }
                handler.onCommentBookError(error);
            }
        });
    }

    /**
     * Does nothing when no post has been made yet or when the weakly held session is already gone.
     */
    private void closePreviousSession() {
        if (mSessionReference != null) {
            WebSession session = mSessionReference.get();
            if (session != null) {
                session.close();
            }
        }
    }
}
