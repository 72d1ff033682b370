/*
 * Holds loaded comments, a more-pages flag and the ids in a like list. A parsed page is appended
 * with mergeData, and resetData empties everything before a reload. The like ids sit in a
 * LinkedHashSet, so insertion order is kept and duplicates are dropped.
 */
package com.evlerio.home.domain.store;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreCommentListInfo {
    public Boolean mHasMore;
    public List<StoreCommentItem> mItems;
    public LinkedHashSet<String> mLikeSet;

    public StoreCommentListInfo() {
        // Starts true so an empty holder still allows a first load.
        this.mHasMore = true;
        this.mItems = new LinkedList<>();
        this.mLikeSet = new LinkedHashSet<>();
    }

    public StoreCommentListInfo(JSONObject json) {
        this.mLikeSet = new LinkedHashSet<>();
        // A response without "more" gives false, which ends paging after this page.
        this.mHasMore =  json.optBoolean("more");
        JSONArray commentList = json.optJSONArray("items");

        this.mItems = new LinkedList<>();
        // An item that is not a JSON object is skipped, so mItems can be shorter than the array.
        for (int index = 0; commentList != null && index < commentList.length(); ++index) {
            try {
                JSONObject item = commentList.getJSONObject(index);
                this.mItems.add(new StoreCommentItem(item));
            } catch (Exception e) {
            }
        }
    }

    public void setLikeSet(JSONArray likeList) {
        // likeList must be non-null; empty strings in it are ignored.
        if (likeList.length() <= 0) {
            return;
        }

        for (int index = 0; index < likeList.length(); ++index) {
            String like = likeList.optString(index);
            if (!TextUtils.isEmpty(like)) {
                mLikeSet.add(like);
            }
        }
    }

    public void resetData(){
        this.mHasMore = true;
        this.mItems.clear();
        this.mLikeSet.clear();
    }

    /**
     * The flag is replaced by the newer page's value, not combined; items are appended without
     * checking for repeats.
     */
    public void mergeData(StoreCommentListInfo info){
        this.mHasMore = info.mHasMore;
        this.mLikeSet.addAll(info.mLikeSet);
        this.mItems.addAll(info.mItems);
    }
}
