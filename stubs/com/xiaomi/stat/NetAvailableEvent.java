// Stand-in for the Xiaomi stat SDK: the record of one HTTP exchange (flag, response code, retries, start time).
package com.xiaomi.stat;

public class NetAvailableEvent {
    private final String mFlag;
    private final int mResponseCode;
    private final int mRetryCount;
    private final long mRequestStartTime;

    private NetAvailableEvent(Builder builder) {
        mFlag = builder.mFlag;
        mResponseCode = builder.mResponseCode;
        mRetryCount = builder.mRetryCount;
        mRequestStartTime = builder.mRequestStartTime;
    }

    public String getFlag() {
        return mFlag;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public long getRequestStartTime() {
        return mRequestStartTime;
    }

    @Override
    public String toString() {
        return "NetAvailableEvent{flag=" + mFlag + ", code=" + mResponseCode + ", retry=" + mRetryCount
                + ", start=" + mRequestStartTime + "}";
    }

    public static class Builder {
        private String mFlag;
        private int mResponseCode;
        private int mRetryCount;
        private long mRequestStartTime;

        public Builder flag(String flag) {
            mFlag = flag;
            return this;
        }

        public Builder responseCode(int code) {
            mResponseCode = code;
            return this;
        }

        public Builder retryCount(int count) {
            mRetryCount = count;
            return this;
        }

        public Builder requestStartTime(long time) {
            mRequestStartTime = time;
            return this;
        }

        public NetAvailableEvent build() {
            return new NetAvailableEvent(this);
        }
    }
}
