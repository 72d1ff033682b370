/*
 * Fetches recent books for the current account on a WebSession and reports through
 * FetchRecentBooksHandler. A list arrives only when the server status is SC_OK; any other status,
 * and any session failure, report an error with the same fixed message. A null handler returns
 * before any request is made. The account is read once, when the call is made.
 */
package com.evlerio.reader.ui.personal.book.collection;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.UserAccount;

import java.util.List;

public class RecentBookLoader {

    public interface FetchRecentBooksHandler {
        void onFetchRecentBooksOk(List<RecentBookInfo> books);

        void onFetchRecentBooksError(String message);
    }

    public void queryRecentBooks(final FetchRecentBooksHandler handler) {
        WebSession session = null;
        if (handler == null) {
            return;
        }

        // Captured by the session, so the request uses the account that was current when
        // queryRecentBooks was called.
        final UserAccount loginAccountInfo = AccountManager.get().getUserAccount();

        session = new WebSession() {

            // Set in onSessionTry and read in onSessionSucceeded.
            WebQueryResult<List<RecentBookInfo>> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                RecentBookHttpService service = new RecentBookHttpService(this, loginAccountInfo);
                mResult = service.getMyReadBooks();
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResult.mStatusCode == RecentBookHttpService.SC_OK) {
                    handler.onFetchRecentBooksOk(mResult.mValue);
                } else {
                    // A bad server status and a failed session pass the same message, so the
                    // handler cannot tell them apart.
                    handler.onFetchRecentBooksError("数据请求失败");
                }
            }

            @Override
            protected void onSessionFailed() {
                handler.onFetchRecentBooksError("数据请求失败");
            }
        };
        // Opening the session starts the try step; the handler hears back only through the
        // succeeded or failed callbacks.
        session.open();
    }
}
