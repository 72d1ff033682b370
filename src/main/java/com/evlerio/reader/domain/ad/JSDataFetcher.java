/*
 * Runs one prepared HttpRequest in a WebSession and reports the body, decoded as UTF-8 text, to a
 * JSAdFetchResult. The session's try step fills a result holder. The succeeded step passes its
 * value to onSuccess, and the failed step calls onError. Exceptions are only logged before
 * WebSession's own handling.
 */
package com.evlerio.reader.domain.ad;

import androidx.annotation.NonNull;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;

public class JSDataFetcher {

    private final HttpRequest mRequest;
    private final JSAdFetchResult mJsAdFetchResult;

    public JSDataFetcher(@NonNull HttpRequest mRequest, @NonNull JSAdFetchResult mJsAdFetchResult) {
        this.mRequest = mRequest;
        this.mJsAdFetchResult = mJsAdFetchResult;
    }

    /**
     * Each call opens a new session for the same request object; results arrive only through the
     * callbacks.
     */
    public void execute() {

        new WebSession() {


            // Created anew for each session by the initializer below, so separate runs never share
            // a value.
            private WebQueryResult<String> mResult;

            {
                mResult = new WebQueryResult<String>();
            }

            @Override
            protected void onSessionTry() throws Exception {
                HttpResponse response = execute(mRequest);
                WebService service = new WebService(this);
                mResult.mValue = service.getStringContent(response, "UTF-8");
            }

            @Override
            protected void onSessionSucceeded() {
                mJsAdFetchResult.onSuccess(mResult.mValue);
            }

            @Override
            protected void onSessionFailed() {
                mJsAdFetchResult.onError();
            }

            @Override
            protected boolean onSessionException(Exception e, int retries) {
                Debugger.get().printLine(LogLevel.ERROR, "ads", "fetching ads exception");
                return super.onSessionException(e, retries);
            }

        }.open();

    }
}
