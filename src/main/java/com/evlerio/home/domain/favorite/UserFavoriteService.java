package com.evlerio.home.domain.favorite;

import android.text.TextUtils;

import com.evlerio.reader.DkUserWebService;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the user's favourites (wish list).
 */
public class UserFavoriteService extends DkUserWebService {

    public UserFavoriteService(WebSession session, LoginAccountInfo accountInfo) {
        super(session, accountInfo);
    }

    /**
     * count favourites from position start, newest first.
     */
    public WebQueryResult<DkStoreBookInfo[]> getMyWishes(int start, int count) throws Exception {
        JSONObject json = getJsonContent(execute(createPostRequest(true, getBaseUri() + "/discover/user/fav/list",
                "start", String.valueOf(start), "count", String.valueOf(count))), "UTF-8");
        WebQueryResult<DkStoreBookInfo[]> result = new WebQueryResult<>();
        result.mStatusCode = json.optInt("result", -1);
        result.mStatusMessage = json.optString("msg");
        if (result.mStatusCode != 0) {
            return result;
        }
        List<DkStoreBookInfo> books = new ArrayList<>();
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                DkStoreBookInfo info = new DkStoreBookInfo();
                info.mBookUuid = item.optString("book_id", item.optString("fiction_id", item.optString("comic_id")));
                info.mTitle = item.optString("title");
                info.mCoverUri = item.optString("cover");
                String authors = item.optString("authors");
                info.mAuthors = TextUtils.isEmpty(authors) ? new String[0] : authors.split("[\\n,]+");
                info.mSummary = item.optString("summary");
                info.mPrice = (float) item.optDouble("price", 0);
                info.mNewPrice = (float) item.optDouble("new_price", info.mPrice);
                info.mOnSale = item.optBoolean("on_sale", true);
                info.mScoreCount = item.optInt("score_count");
                info.mTime = item.optLong("fav_time", item.optLong("updated"));
                info.mSourceId = item.optString("source_id", info.mBookUuid);
                books.add(info);
            }
        }
        result.mValue = books.toArray(new DkStoreBookInfo[0]);
        return result;
    }
}
