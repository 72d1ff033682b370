/*
 * Requests the recently read book list from the user web service and turns the JSON reply into a
 * WebQueryResult. getMyReadBooks posts count=50, copies "result" into mStatusCode, and on 0 builds
 * RecentBookInfo entries from "data". Parsing errors propagate as exceptions to the caller.
 */
package com.evlerio.home.domain.shelf;

import com.evlerio.home.bookshelf.RecentBookInfo;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShelfHttpService extends DkUserWebService {
    public ShelfHttpService(WebSession webSession, LoginAccountInfo account) {
        super(webSession, account);
    }

    public WebQueryResult<List<RecentBookInfo>> getMyReadBooks() throws Exception {
        // Parameters alternate between name and value, here "count" and "50".
        List<String> params = new ArrayList<>();
        params.add("count");
        params.add(String.valueOf(50));

        JSONObject jsonRoot = getJsonContent(execute(createPostRequest(true,
                getBaseUri() + "/sync/readstat/latest_books", params.toArray(new String[0]))), "UTF-8");
        WebQueryResult<List<RecentBookInfo>> result = new WebQueryResult<List<RecentBookInfo>>();
        result.mStatusCode = jsonRoot.getInt("result");
        // On a nonzero code mValue is never set, so callers must check mStatusCode before reading
        // it.
        if (result.mStatusCode == 0) {
            JSONArray jsonBooks = jsonRoot.getJSONArray("data");

            List<RecentBookInfo> recentBookInfos = new LinkedList<>();
            for (int i = 0; i < jsonBooks.length(); i++) {
                JSONObject jsonBook = jsonBooks.getJSONObject(i);
                RecentBookInfo recentBookInfo = new RecentBookInfo(jsonBook);
                // Entries without a book id, or whose id checkAudioId accepts, are dropped, so the
                // list can be shorter than "data".
                if (recentBookInfo.bookId != null && !BookUiUtils.checkAudioId(recentBookInfo.bookId.getValidBookId())) {
                    recentBookInfos.add(recentBookInfo);
                }
            }
            result.mStatusCode = 0;
            result.mValue = recentBookInfos;
        }

        return result;
    }

    public static final int SC_ERROR = 1;
}
