/*
 * Wraps the store's web queries in asynchronous sessions and hands each outcome to a callback the
 * caller supplies. Every public method reads the current login account and opens an anonymous
 * WebSession. Its onSessionTry builds a StoreHttpService on that session and stores the query
 * result in a field. That field is then reported from onSessionSucceeded, or a fallback is
 * reported from onSessionFailed. The comment writes (publish, reply, delete, report, like) go
 * through ensureAccountInfo, which may show a login dialog and abort. Several calls first turn the
 * caller's book id into a server id, so two requests run in sequence within one session.
 */
package com.evlerio.home.domain.store;

import android.text.TextUtils;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.shelf.BookBaseInfo;
import com.evlerio.home.domain.shelf.BookDetail;
import com.evlerio.reader.common.ui.LoginDialog;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreService {

    /**
     * Receives the similar-book list when the status is 0, or the server's status message
     * otherwise.
     */
    public interface FetchSimilarItemHandler {
        void onFetchSimilarItemOk(List<BookBaseInfo> bookInfoList);

        void onFetchSimilarItemError(String message);
    }

    /**
     * A null handler makes the call a no-op and sends no request. The account is read once here,
     * before the session opens, and may be null. It is passed to StoreHttpService as it is.
     */
    public void querySimilarBooks(final String bookId, final FetchSimilarItemHandler handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<List<BookBaseInfo>> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.getSimilarBookInfos(bookId);
            }

            @Override
            protected void onSessionSucceeded() {
                // Status 0 is the success code throughout this class; any other code is handled as
                // a server-side error.
                if (mResult.mStatusCode == 0) {
                    handler.onFetchSimilarItemOk(mResult.mValue);
                } else {
                    handler.onFetchSimilarItemError(mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                // A failed session reports the app's generic common-error string instead of a
                // server message.
                handler.onFetchSimilarItemError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
            }
        }.open();
    }

    public interface FetchAuthorInfoHandler{
        void onFetchAuthorInfoOk(String result);
        void onFetchAuthorInfoError(String message);
    }

    /**
     * An empty or null authorId is rejected with a fixed message. The error callback is called
     * directly from this method, before any session is opened. On success the handler receives the
     * raw string value from getAuthorInfo.
     */
    public void queryAuthorInfo(final String authorId, final FetchAuthorInfoHandler handler){
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        if(TextUtils.isEmpty(authorId)){
            handler.onFetchAuthorInfoError("参数有误");
            return;
        }
        new WebSession(){
            private WebQueryResult<String> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.getAuthorInfo(authorId);
            }

            @Override
            protected void onSessionSucceeded() {
                if(mResult.mStatusCode == 0) {
                    handler.onFetchAuthorInfoOk(mResult.mValue);
                }else{
                    // Unlike querySimilarBooks, a non-zero status does not pass on the server
                    // message and reports the generic common-error string.
                    handler.onFetchAuthorInfoError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchAuthorInfoError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
            }
        }.open();
    }

    public interface FetchRankInfoHandler {
        void onFetchRankListInfos(StoreRankData storeRankData);
        void onFetchRankListError(String msg);
    }

    /**
     * start and count are boxed Integers passed unchanged to queryRankData. Both error paths
     * report the service-error string, not the common-error string used by the book queries.
     */
    public void queryRankListInfo(final RankChannel rankTypes, final Integer start, final Integer count, final FetchRankInfoHandler handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<StoreRankData> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.queryRankData(rankTypes, start, count);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchRankListInfos(mResult.mValue);
                } else {
                    handler.onFetchRankListError(DkHomeApp.get().getString(R.string.home_http_request__service_error));
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchRankListError(DkHomeApp.get().getString(R.string.home_http_request__service_error));
            }
        }.open();
    }

    public interface FetchStoreThemeTotalInfosHandler {
        void onFetchStoreThemeTotalInfos(StoreBookListData storeBookListData);

        void onFetchStoreThemeTotalInfosError(String message);
    }

    /**
     * Passes listType, listId, start and count unchanged to getStoreListInfos. Both a non-zero
     * status and a failed session report the service-error string.
     */
    public void queryStoreThemeListInfosHandler(final int listType, final String listId,
                                                final int start, final int count, final FetchStoreThemeTotalInfosHandler handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<StoreBookListData> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.getStoreListInfos(listType, listId, start, count);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchStoreThemeTotalInfos(mResult.mValue);
                } else {
                    handler.onFetchStoreThemeTotalInfosError(DkHomeApp.get().getString(R.string.home_http_request__service_error));
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchStoreThemeTotalInfosError(DkHomeApp.get().getString(R.string.home_http_request__service_error));
            }
        }.open();
    }

    public interface FetchStoreThemeInfosHandler {
        void onFetchStoreThemeInfos(List<StoreThemeInfo> storeThemeInfos);

        void onFetchStoreThemeInfosError(String message);
    }

    /**
     * Same pattern as queryStoreThemeListInfosHandler, keyed only by the request type. The
     * StoreThemeInfo list is delivered as StoreHttpService built it.
     */
    public void queryStoreThemeInfosHandler(final StoreHttpService.StoreRequestListType type, final FetchStoreThemeInfosHandler handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<List<StoreThemeInfo>> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.getStoreThemeInfos(type);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchStoreThemeInfos(mResult.mValue);
                } else {
                    handler.onFetchStoreThemeInfosError(DkHomeApp.get().getString(R.string.home_http_request__service_error));
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchStoreThemeInfosError(DkHomeApp.get().getString(R.string.home_http_request__service_error));
            }
        }.open();
    }

    public interface FetchStoreDetailHandler {
        void onFetchBookDetailOk(List<StoreBookDetail> storeBookDetail);

        void onFetchBookDetailError(String message);

    }

    /**
     * Takes no query parameters; what is fetched is decided entirely by getStoreBookInfosCache.
     * Both error paths use the common-error string.
     */
    public void queryStoreInfosCache(final FetchStoreDetailHandler handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<List<StoreBookDetail>> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.getStoreBookInfosCache();
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchBookDetailOk(mResult.mValue);
                } else {
                    handler.onFetchBookDetailError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchBookDetailError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
            }
        }.open();
    }


    //点评相关
    public void publishComment(final String title, final String comment, final int rate,
                               final String bookId, final ParamRunnable<WebQueryResult<Void>> handler) {
        // A null handler means nothing is sent. The handler receives the whole WebQueryResult, so
        // callers must check its status themselves. It receives null when the session fails.
        if (handler == null) {
            return;
        }

        // With no account, ensureAccountInfo may show a login dialog, and this method returns
        // without calling the handler. The comment is not sent after a later login.
        final LoginAccountInfo accountInfo = ensureAccountInfo();
        if (accountInfo == null) {
            return;
        }
        new WebSession() {
            private WebQueryResult<Void> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                // The caller's id is first turned into the server's book id. The publish request
                // then uses this lookup's mValue without checking the lookup's status code.
                WebQueryResult<String> queryResult = storeHttpService.getServerBookId(bookId);
                mResult = storeHttpService.publishComment(title, comment, rate, queryResult.mValue);
            }

            @Override
            protected void onSessionSucceeded() {
                handler.run(mResult);
            }

            @Override
            protected void onSessionFailed() {
                handler.run(null);
            }
        }.open();
    }

    /**
     * Looks up the server book id, then the current user's own comment for it. The handler
     * receives mValue whatever the status code, and receives null only when the session fails.
     */
    public void queryOwnerComment(final String bookId, final ParamRunnable<OwnerCommentItem> handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<OwnerCommentItem> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                WebQueryResult<String> queryResult = storeHttpService.getServerBookId(bookId);
                // The id lookup's status is not checked; its mValue goes straight into
                // getOwnerComment.
                mResult = storeHttpService.getOwnerComment(queryResult.mValue);
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.run(mResult.mValue);
                } else {
                    handler.run(mResult.mValue);
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.run(null);
            }
        }.open();
    }

    /**
     * The error callback carries the status code as well as the message, so callers can branch on
     * the code.
     */
    public interface FetchBookDetailHandler {
        void onFetchBookDetailOk(BookDetail bookDetail);

        void onFetchBookDetailError(int statusCode, String message);

    }

    /**
     * toc is passed to whichever detail endpoint matches the id; the third argument is always null
     * here.
     */
    public void queryBookDetail(final String bookId, final boolean toc, final FetchBookDetailHandler handler) {
        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            // Starting from a fresh result rather than null lets onSessionSucceeded read
            // mStatusCode even when no endpoint was called.
            private WebQueryResult<BookDetail> mResult = new WebQueryResult<>();

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                // The id's format selects the endpoint: book ids are checked first, then fiction
                // ids, then comic ids. An id matching none of them sends no request and keeps the
                // unset status -1, so the handler gets an error.
                if (BookUiUtils.checkBookId(bookId)) {
                    mResult = storeHttpService.getBookDetail(bookId, toc, null);
                } else if (BookUiUtils.checkFictionId(bookId)) {
                    mResult = storeHttpService.getFictionDetail(bookId, toc, null);
                } else if (BookUiUtils.checkComicId(bookId)) {
                    mResult = storeHttpService.getComicDetail(bookId, toc, null);
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchBookDetailOk(mResult.mValue);
                } else {
                    // A non-zero status passes the server's code and message through unchanged.
                    handler.onFetchBookDetailError(mResult.mStatusCode, mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                // A failed session reports code -1 with the generic common-error string.
                handler.onFetchBookDetailError(-1,
                        DkHomeApp.get().getString(R.string.home_http_request__common_error));
            }
        }.open();
    }


    /**
     * Shared by queryBookComment and queryBookReply; both deliver a StoreCommentListInfo page.
     */
    public interface FetchCommentListHandler {
        void onFetchCommentListHandlerOk(StoreCommentListInfo storeCommentListInfo);

        void onFetchCommentListHandlerError(String message);
    }

    /**
     * Runs up to three requests in one session: the server id lookup, the comment page at offset
     * and limit, then the like state for that page's items.
     */
    public void queryBookComment(final String bookId, final int offset, final int limit,
                                 final FetchCommentListHandler handler) {
        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            WebQueryResult<StoreCommentListInfo> mResult;

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                WebQueryResult<String> queryResult = storeHttpService.getServerBookId(bookId);
                // The lookup's status is not checked; its mValue is used directly as the book id
                // for the comment list.
                mResult = storeHttpService.queryCommentList(queryResult.mValue, offset, limit);
                // The like lookup is optional. Any exception from it is printed and swallowed, so
                // the comment page is still delivered, only without like marks.
                try {
                    // The instanceof test also rejects a null mValue, so a list query that
                    // produced no value skips the like lookup.
                    if (mResult.mValue instanceof StoreCommentListInfo) {
                        WebQueryResult<JSONArray> likeInfo = storeHttpService.getCommentLikeInfo(mResult.mValue.mItems);
                        // A missing or empty like array leaves the list's like set as it was.
                        if (likeInfo.mValue != null && likeInfo.mValue.length() > 0) {
                            mResult.mValue.setLikeSet(likeInfo.mValue);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // The value is delivered whatever mStatusCode is, so a non-zero status still
                // reaches the success callback.
                handler.onFetchCommentListHandlerOk(mResult.mValue);
            }

            @Override
            protected void onSessionFailed() {
                // mResult is still null if the session failed before the list query returned, and
                // then the generic string is used. Otherwise the list query's own status message
                // is reported.
                handler.onFetchCommentListHandlerError(mResult == null
                        ? DkHomeApp.get().getString(R.string.home_http_request__common_error) : mResult.mStatusMessage);
            }
        }.open();
    }

    public interface CommitReplyHandler {
        void commitReplyHandlerOk();

        void commitReplyHandlerError(String message);
    }

    /**
     * With no account, the method returns after ensureAccountInfo and the handler is never called.
     */
    public void commitBookReply(final String mCommentId, final String content,
                                final CommitReplyHandler handler) {
        final LoginAccountInfo accountInfo = ensureAccountInfo();

        if (accountInfo == null) {
            return;
        }
        new WebSession() {
            WebQueryResult<JSONObject> queryResult;

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                queryResult = storeHttpService.commitReply(mCommentId, content);
            }

            @Override
            protected void onSessionSucceeded() {
                // Status 0 confirms the reply; the JSON body in queryResult is not passed on to
                // the handler.
                if (queryResult.mStatusCode == 0) {
                    handler.commitReplyHandlerOk();
                } else {
                    handler.commitReplyHandlerError(queryResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                // queryResult is null if the failure came before commitReply returned, so the
                // generic string is the fallback.
                handler.commitReplyHandlerError(queryResult == null
                        ? DkHomeApp.get().getString(R.string.home_http_request__common_error) : queryResult.mStatusMessage);
            }
        }.open();
    }

    /**
     * Unlike queryBookComment, the comment id is sent as it is, with no server-id lookup. A
     * non-zero status goes to the error callback with the generic string. The account is read
     * without ensureAccountInfo, so it may be null.
     */
    public void queryBookReply(final String mCommentId, final int offset, final int limit,
                               final FetchCommentListHandler handler) {
        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();

        new WebSession() {
            WebQueryResult<StoreCommentListInfo> queryResult;

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                queryResult = storeHttpService.queryReplyCommentList(mCommentId, offset, limit);

                // The like enrichment is best effort here too: a failure only costs the like
                // marks.
                try {
                    if (queryResult.mValue instanceof StoreCommentListInfo) {
                        WebQueryResult<JSONArray> likeInfo = storeHttpService.getCommentLikeInfo(queryResult.mValue.mItems);
                        if (likeInfo.mValue != null && likeInfo.mValue.length() > 0) {
                            queryResult.mValue.setLikeSet(likeInfo.mValue);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (queryResult.mStatusCode == 0) {
                    handler.onFetchCommentListHandlerOk(queryResult.mValue);
                } else {
                    handler.onFetchCommentListHandlerError(DkHomeApp.get().getString(R.string.home_http_request__common_error));
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchCommentListHandlerError(queryResult == null
                        ? DkHomeApp.get().getString(R.string.home_http_request__common_error) : queryResult.mStatusMessage);
            }
        }.open();
    }

    /**
     * Reduces the outcome to a boolean: true only when the session succeeds with status 0. A
     * server error or a failed session gives false. With no account, the handler is not called.
     */
    public void deleteComment(final String commentId, final ParamRunnable<Boolean> handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = ensureAccountInfo();
        if (accountInfo == null) {
            return;
        }
        new WebSession() {
            private WebQueryResult<Void> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.deleteComment(commentId);
            }

            @Override
            protected void onSessionSucceeded() {
                // Any non-zero status, including an unknown one, maps to false.
                handler.run(mResult.mStatusCode == 0);
            }

            @Override
            protected void onSessionFailed() {
                handler.run(false);
            }
        }.open();
    }

    /**
     * Same shape as deleteComment; reportType is passed to the server unchanged.
     */
    public void reportComment(final String commentId, final int reportType, final ParamRunnable<Boolean> handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = ensureAccountInfo();
        if (accountInfo == null) {
            return;
        }
        new WebSession() {
            private WebQueryResult<Void> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.reportComment(commentId, reportType);
            }

            @Override
            protected void onSessionSucceeded() {
                handler.run(mResult.mStatusCode == 0);
            }

            @Override
            protected void onSessionFailed() {
                handler.run(false);
            }
        }.open();
    }

    /**
     * Delivers the raw detail JSON as a string, or null on a non-zero status or a failed session.
     * Unlike queryBookDetail, any id that is neither a book id nor a fiction id goes to the comic
     * endpoint, so a request is always sent. toc is always false.
     */
    public void queryBookJsonString(final String bookId, final ParamRunnable<String> handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        new WebSession() {
            private WebQueryResult<String> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);

                if (BookUiUtils.checkBookId(bookId)) {
                    mResult = storeHttpService.getBookDetailString(bookId, false, null);
                } else if (BookUiUtils.checkFictionId(bookId)) {
                    mResult = storeHttpService.getFictionDetailString(bookId, false, null);
                } else {
                    mResult = storeHttpService.getComicDetailString(bookId, false, null);
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.run(mResult.mValue);
                } else {
                    handler.run(null);
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.run(null);
            }
        }.open();
    }

    /**
     * isLiked is passed to setCommentLikeStation unchanged. The handler gets true only for status
     * 0, and false on a failed session.
     */
    public void setCommentLikeStation(final String commentId, final boolean isLiked, final ParamRunnable<Boolean> handler) {
        if (handler == null) {
            return;
        }

        final LoginAccountInfo accountInfo = ensureAccountInfo();
        if (accountInfo == null) {
            return;
        }
        new WebSession() {
            private WebQueryResult<Void> mResult = null;
            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                mResult = storeHttpService.setCommentLikeStation(commentId, isLiked);
            }

            @Override
            protected void onSessionSucceeded() {
                handler.run(mResult.mStatusCode == 0);
            }

            @Override
            protected void onSessionFailed() {
                handler.run(false);
            }
        }.open();
    }

    //检测是否喜爱
    public interface FetchBookFavStateHandler {
        void onFetchBookFavStateOk(boolean isFav);
        void onFetchBookFavStateError(String message);
    }

    /**
     * With no account, the error callback runs at once with a fixed message, before any session is
     * opened. Otherwise the book id is first exchanged through getNewId, and the favourite check
     * uses the returned id.
     */
    public void checkBookFavState(final String bookId, final FetchBookFavStateHandler handler) {
        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        if (accountInfo == null) {
            handler.onFetchBookFavStateError("未登录");
            return;
        }

        new WebSession() {
            WebQueryResult<Boolean> mResult = new WebQueryResult<>();

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);
                WebQueryResult<String> queryResult = storeHttpService.getNewId(bookId);
                if (queryResult.mStatusCode != 0) {
                    // On a failed id lookup only the status code is copied, not the lookup's
                    // message, and the favourite check is skipped.
                    mResult.mStatusCode = queryResult.mStatusCode;
                } else {
                    // On success the whole result is replaced, so the status, message and value
                    // all come from the favourite check.
                    mResult = storeHttpService.checkBookFavState(queryResult.mValue);
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onFetchBookFavStateOk(mResult.mValue);
                } else {
                    handler.onFetchBookFavStateError(mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                // A failed session reports an empty string, not the common-error text used by the
                // other queries.
                handler.onFetchBookFavStateError("");
            }
        }.open();
    }

    //更新收藏状态
    public interface UpdateBookFavStateHandler {
        void onUpdateBookFavStateOk();

        void onUpdateBookFavStateError(String message);
    }

    /**
     * Unlike checkBookFavState, a missing account returns without calling the handler. The id is
     * exchanged through getNewId before the update, and a failed exchange keeps only its status
     * code.
     */
    public void updateBookFavState(final String bookId, final boolean isFav, final UpdateBookFavStateHandler handler) {
        final LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();

        if (accountInfo == null) {
            return;
        }

        new WebSession() {
            WebQueryResult<Void> mResult = new WebQueryResult<>();

            @Override
            protected void onSessionTry() throws Exception {
                StoreHttpService storeHttpService = new StoreHttpService(this, accountInfo);

                WebQueryResult<String> queryResult = storeHttpService.getNewId(bookId);
                if (queryResult.mStatusCode != 0) {
                    mResult.mStatusCode = queryResult.mStatusCode;
                } else {
                    // The update's own result replaces mResult, so its status and message decide
                    // which callback runs.
                    mResult = storeHttpService.updateBookFavState(queryResult.mValue, isFav);
                }

            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == 0) {
                    handler.onUpdateBookFavStateOk();
                } else {
                    handler.onUpdateBookFavStateError(mResult.mStatusMessage);
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onUpdateBookFavStateError("");
            }
        }.open();
    }

    /**
     * Returns the logged-in account, or null. When it is null and an activity is on top, a
     * LoginDialog is shown, but null is still returned, so every caller drops the current request.
     */
    private LoginAccountInfo ensureAccountInfo() {
        LoginAccountInfo accountInfo = AccountManager.get().getAccountInfo();
        if (accountInfo == null) {
            // The dialog needs an activity to show on; with none on top, null is returned and
            // nothing is shown.
            if (ManagedApp.get().getTopActivity() == null) {
                return null;
            }
            new LoginDialog(ManagedApp.get().getTopActivity()).show();
        }
        return accountInfo;
    }
}
