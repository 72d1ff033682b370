/*
 * Fetches the signed-in account's recently read books through a WebSession and reports the outcome
 * to a caller-supplied handler. onSessionTry runs the ShelfHttpService request and stores its
 * result in mResult, which the success callback then reads. A nonzero status code and a failed
 * session both produce the same localized client-error message.
 */
package com.evlerio.home.domain.shelf;

import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;
import com.evlerio.home.bookshelf.RecentBookInfo;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.List;

public class RecentBookLoader {
    public void queryRecentBooks(final FetchRecentBooksHandler handler) {
        // With no handler there is nothing to report to, so no request is made.
        if (handler == null) {
            return;
        }

        // The account is read once, before the session is created, so the request uses the account
        // that was current at call time.
        final LoginAccountInfo loginAccountInfo = AccountManager.get().getAccountInfo();
        WebSession session = new WebSession() {
            private WebQueryResult<List<RecentBookInfo>> mResult = null;

            @Override
            protected void onSessionTry() throws Exception {
                mResult = new ShelfHttpService(this, loginAccountInfo).getMyReadBooks();
            }

            @Override
            protected void onSessionSucceeded() {
                // The session having succeeded only means the request completed; status 0 is the
                // server's success code, copied by getMyReadBooks.
                if (mResult.mStatusCode == 0) {
                    if (handler != null) {
                        handler.onFetchRecentBooksOk(mResult.mValue);
                    }
                } else {
                    if (handler != null) {
                        handler.onFetchRecentBooksError(DkHomeApp.get().getResources()
                                .getString(R.string.home_http_request__client_error));
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (handler != null) {
                    handler.onFetchRecentBooksError(DkHomeApp.get().getResources()
                            .getString(R.string.home_http_request__client_error));
                }
            }
        };

        session.open();
    }

    public interface FetchRecentBooksHandler {
        void onFetchRecentBooksError(String error);

        void onFetchRecentBooksOk(List<RecentBookInfo> books);
    }
}
