/*
 * Reads one store comment from JSON; any missing key gives "" for strings, 0 for numbers and false
 * for flags. The reply count comes from "comment_count", mStatues from "status", and the creation
 * time is kept as a long.
 */
package com.evlerio.home.domain.store;

import org.json.JSONObject;

public class StoreCommentItem {
    public String mNickName;
    public String mAuthorId;
    public String mCommentItemId;
    public String mAuthorIconUrl;
    public int mRate;
    public String mContent;
    public int mLikeCount;
    public long mCreateTime;
    public boolean mIsVip;
    public boolean mStatues;
    public int mReplyCount;

    public StoreCommentItem(JSONObject json) {
        this.mNickName = json.optString("author_nick");
        this.mAuthorId = json.optString("author");
        this.mAuthorIconUrl = json.optString("author_icon");
        this.mCommentItemId = json.optString("id");
        this.mRate = json.optInt("rate");
        this.mContent = json.optString("content");
        this.mLikeCount = json.optInt("like_count");
        this.mCreateTime = json.optLong("create_time");
        this.mIsVip = json.optBoolean("is_vip");
        this.mStatues = json.optBoolean("status");
        this.mReplyCount = json.optInt("comment_count");
    }
}
