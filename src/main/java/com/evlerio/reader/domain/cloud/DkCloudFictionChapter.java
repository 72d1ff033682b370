package com.evlerio.reader.domain.cloud;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One chapter of a serial in the store's table of contents: chapter_id, title, price (cents),
 * free, sha1, url, updated (seconds), duration (seconds, audio) and outer_id (audio provider id).
 * The reader marks whether the chapter is ordered.
 */
public class DkCloudFictionChapter implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ChapterState {
        UNKNOWN,
        FREE,
        ORDER,
        UNORDER
    }

    private final String mCloudId;
    private final String mTitle;
    private final int mPrice;
    private final boolean mFree;
    private final String mSha1;
    private final String mUrl;
    private final long mUpdateTime;
    private final long mDuration;
    private final String mOuterId;
    private ChapterState mChapterState = ChapterState.UNKNOWN;

    public DkCloudFictionChapter(JSONObject json) {
        mCloudId = json.optString("chapter_id", json.optString("id", ""));
        mTitle = json.optString("title", "");
        mPrice = json.optInt("price", 0);
        mFree = json.optBoolean("free", mPrice == 0);
        mSha1 = json.optString("sha1", "");
        mUrl = json.optString("url", "");
        mUpdateTime = json.optLong("updated", 0);
        mDuration = json.optLong("duration", 0);
        mOuterId = json.optString("outer_id", "");
        if (mFree) {
            mChapterState = ChapterState.FREE;
        }
    }

    public String getCloudId() {
        return mCloudId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getPrice() {
        return mPrice;
    }

    public boolean isFree() {
        return mFree;
    }

    public String getSha1() {
        return mSha1;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getChapterUpdateTime() {
        return mUpdateTime;
    }

    public long getChapterDuration() {
        return mDuration;
    }

    public String getOuterId() {
        return mOuterId;
    }

    public ChapterState getChapterState() {
        return mChapterState;
    }

    public void setChapterState(ChapterState state) {
        mChapterState = state;
    }
}
