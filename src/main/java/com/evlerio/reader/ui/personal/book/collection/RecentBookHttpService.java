/*
 * Posts to the sync server's latest-books endpoint, asking for up to 50 entries, and turns the
 * JSON reply into RecentBookInfo objects inside a WebQueryResult. The reply's "result" field
 * becomes the status code, and any value other than SC_OK returns at once with no list. Entries
 * with no book id, or whose id Book.checkAudioId flags as audio, are left out. Exceptions from the
 * request or from JSON parsing reach the caller.
 */
package com.evlerio.reader.ui.personal.book.collection;

import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkWebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentBookHttpService extends DkWebService {

    public RecentBookHttpService(WebSession session, Account acc) {
        super(session, acc);
    }

    public WebQueryResult<List<RecentBookInfo>> getMyReadBooks() throws Exception {
        WebQueryResult<List<RecentBookInfo>> result = new WebQueryResult<>();

        List<String> parameters = new ArrayList<>();
        // Parameters are a flat list of alternating names and values, here "count" and "50".
        parameters.add("count");
        parameters.add(String.valueOf(50));

        String uriString = getBaseUri() + "/readstat/latest_books";
        JSONObject object = getJsonContent(execute(createPostRequest(true, uriString, parameters.toArray(new String[0]))), "UTF-8");

        // getInt throws if the reply has no "result" field.
        result.mStatusCode = object.getInt("result");
        if (result.mStatusCode != SC_OK) {
            return result;
        }

        JSONArray books = object.getJSONArray("data");
        List<RecentBookInfo> list = new LinkedList<>();
        for (int i = 0; i < books.length(); i++) {
            JSONObject bookObj = books.getJSONObject(i);

            RecentBookInfo bookInfo = new RecentBookInfo(bookObj);

            // Keeps only entries that have an id and are not audio, so the list can be shorter
            // than "data".
            if (bookInfo.bookId != null && !Book.checkAudioId(bookInfo.bookId.getValidBookId())) {
                list.add(bookInfo);
            }
        }
        result.mStatusCode = SC_OK;
        result.mValue = list;
        return result;
    }

    private String getBaseUri() {
        return DkServerUriConfig.get().getSyncServerBaseUri();
    }

    /**
     * Compared with the server's "result" code; 0 means success.
     */
    public static final int SC_OK = 0;
    public static final int SC_ERROR = 1;

}
