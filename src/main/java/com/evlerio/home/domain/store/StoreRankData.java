/*
 * One rank channel's page of store books with a more flag. A separate empty marker is made by
 * createBottomRankData.
 */
package com.evlerio.home.domain.store;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreRankData {
    public RankChannel mRankType;
    public LinkedList<StoreBookBaseInfo> mBookList;
    public boolean mHasMore;
    public boolean mIsBottomTheme;

    public StoreRankData() {
        this.mBookList = new LinkedList<>();
        this.mHasMore = false;
        this.mIsBottomTheme = false;
    }

    public StoreRankData(JSONObject json, RankChannel rankType) {
        this.mBookList = new LinkedList<>();
        this.mHasMore = false;
        this.mIsBottomTheme = false;

        // A null response leaves mRankType null and the list empty.
        if (json == null){
            return;
        }

        this.mRankType = rankType;

        this.mHasMore = json.optBoolean("more");
        // Each array element is converted with StoreBookBaseInfo, in order, with no filtering.
        JSONArray bookList = json.optJSONArray("items");

        if (bookList != null && bookList.length() > 0) {
            for (int it = 0; it < bookList.length(); ++it) {
                JSONObject bookItem = bookList.optJSONObject(it);
                StoreBookBaseInfo bookBaseInfo = new StoreBookBaseInfo(bookItem);
                this.mBookList.add(bookBaseInfo);
            }
        }
    }

    /**
     * A marker with no books and no channel, distinguished only by mIsBottomTheme.
     */
    public static StoreRankData createBottomRankData() {
        StoreRankData storeRankData = new StoreRankData();
        storeRankData.mIsBottomTheme = true;
        return storeRankData;
    }
}
