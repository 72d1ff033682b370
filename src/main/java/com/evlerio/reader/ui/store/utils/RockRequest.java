/*
 * Fetches pages of store recommendations for an ad slot and hands them to a listener. request
 * builds a query from the slot's config and the current offset, then opens a web session. The
 * session's try step downloads the response and parses it, with Data elements sent through
 * BookDeserializer. Its success step reports the outcome and advances the offset. The offset and
 * the latest session are kept on the instance, so repeated request calls page forward and cancel
 * reaches only the newest session.
 */
package com.evlerio.reader.ui.store.utils;

import com.evlerio.reader.common.webservices.HttpRequest;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.BaseAccount;
import com.evlerio.reader.domain.account.BaseAccountManager;
import com.evlerio.reader.domain.store.BaseServerUriConfig;
import com.evlerio.reader.domain.store.CookieUtils;
import com.evlerio.reader.domain.store.EvleRioWebService;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.RecommendResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

public class RockRequest {
    /**
     * Paging offset sent as start; it grows by each successful response's count.
     */
    private int mStart = 0;
    private Gson mGson = new GsonBuilder().registerTypeAdapter(Data.class, new BookDeserializer()).create();
    private WebSession mWebSession;

    public RockRequest() {
    }

    /**
     * For user_type 3, module 7, offset 0 and no children this gives
     * rec_type=novel_rec&module=7&start=0&count=4&user_type=3; count falls back to 4 only when
     * childCount is zero.
     */
    private String buildParam(AdItem item) {
        return String.format(Locale.US, "rec_type=%s&module=%d&start=%d&count=%d&user_type=%d", getRecType(item.config.user_type), item.config.module, mStart, item.childCount == 0 ? 4 : item.childCount, item.config.user_type);
    }

    public void request(final AdItem item, final OnRockListener listener) {
        final String param = buildParam(item);
        // Each call replaces the stored session, so an earlier one still running can no longer be
        // closed by cancel.
        mWebSession = new WebSession() {
            private RecommendResponse mResponse;

            @Override
            protected void onSessionTry() throws Exception {
                BaseAccountManager.get().getAccount();
                final String s = (new RockService(this)).loadRecommend(param);
                mResponse = mGson.fromJson(s, RecommendResponse.class);
                // With personalised recommendation turned off, the reason of every Book entry is
                // blanked; other Data types and null entries are left as parsed.
                if (mResponse!= null && mResponse.bookList != null && !StoreUtils.get().getPersonaliseRecommend()){
                    for (int i=0;i < mResponse.bookList.size();i++){
                        if (mResponse.bookList.get(i) instanceof Book)
                        ((Book)mResponse.bookList.get(i)).reason = "";
                    }
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (mResponse != null) {
                    // Result 0 means success; the offset moves on by count only here, after the
                    // listener has run.
                    if (mResponse.result == 0) {
                        listener.onResult(mResponse);
                        mStart += mResponse.count;
                    } else {
                        listener.onError(mResponse.result);
                    }
                } else {
                    // A missing body and a failed session both report -1, so the listener cannot
                    // tell them apart.
                    listener.onError(-1);
                }
            }

            @Override
            protected void onSessionFailed() {
                listener.onError(-1);
            }
        };
        mWebSession.open();
    }

    public void cancel() {
        if (mWebSession != null && mWebSession.getSessionState() == WebSession.SessionState.UNFINISHED) {
            mWebSession.close();
        }
    }

    private String getRecType(int userType) {
        // Any user_type other than 1, 3 or 4 yields an empty rec_type value.
        if (userType == 3 || userType == 4) {
            return "novel_rec";
        }
        if (userType == 1) {
            return "book_rec";
        }
        return "";
    }

    public static class RockService extends EvleRioWebService {

        /**
         * Built once when the class is initialised from the web root configured at that moment.
         */
        private static final String REQUEST_URL = BaseServerUriConfig.get().getWebRootUrl()+ "/rock/book/zt/recommend";

        public RockService(WebSession session) {
            super(session);
        }

        public String loadRecommend(String param) throws Exception {
            final HttpRequest request = createGetRequest(true, REQUEST_URL + "?" + param);
            return getStringContent(execute(request), "UTF-8");
        }

        @Override
        protected void patchUserInfo(HttpRequest request) throws Exception {
            final BaseAccount account = BaseAccountManager.get().getAccount();
            if (account != null) {
                addHeader(request, "Cookie", concatCookiePatch(account.getLoginCookie()));
            }
        }

        @Override
        protected String getCookies() throws Exception {
            return CookieUtils.generateCookie();
        }
    }

    public interface OnRockListener {
        void onError(int code);

        void onResult(RecommendResponse response);
    }
}
