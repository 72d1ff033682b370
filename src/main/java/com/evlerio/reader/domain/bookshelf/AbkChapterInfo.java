package com.evlerio.reader.domain.bookshelf;

/**
 * One chapter of an audio book: its id, title, price (cents), update time and duration (seconds)
 * and the id the audio provider knows it by.
 */
public class AbkChapterInfo {
    public final String id;
    public final String title;
    public final int price;
    public final long updateTime;
    public final long duration;
    public final String outerId;

    private AbkChapterInfo(Builder builder) {
        id = builder.mId;
        title = builder.mTitle;
        price = builder.mPrice;
        updateTime = builder.mUpdateTime;
        duration = builder.mDuration;
        outerId = builder.mOuterId;
    }

    public static class Builder {
        private String mId = "";
        private String mTitle = "";
        private int mPrice = 0;
        private long mUpdateTime = 0;
        private long mDuration = 0;
        private String mOuterId = "";

        public Builder id(String id) {
            mId = id;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder price(int price) {
            mPrice = price;
            return this;
        }

        public Builder updateTime(long updateTime) {
            mUpdateTime = updateTime;
            return this;
        }

        public Builder duration(long duration) {
            mDuration = duration;
            return this;
        }

        public Builder outerId(String outerId) {
            mOuterId = outerId;
            return this;
        }

        public AbkChapterInfo build() {
            return new AbkChapterInfo(this);
        }
    }
}
