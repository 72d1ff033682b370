package com.evlerio.reader.common.webservices;

/**
 * How a {@link WebSession} runs: in which queue (sessions of one queue run one after another), or
 * in parallel, and which cache strategy it uses when opened at once and when opened with a delay.
 */
public class WebSessionConfig {
    public static final String DEFAULT_QUEUE = WebSessionConfig.class.getName() + ".default";

    public final String mQueueName;
    public final boolean mIsParallel;
    public final WebSession.CacheStrategy mCacheStrategy;
    public final WebSession.CacheStrategy mDelayCacheStrategy;

    private WebSessionConfig(Builder builder) {
        mQueueName = builder.mQueueName;
        mIsParallel = builder.mIsParallel;
        mCacheStrategy = builder.mCacheStrategy;
        mDelayCacheStrategy = builder.mDelayCacheStrategy;
    }

    public static class Builder {
        private String mQueueName = DEFAULT_QUEUE;
        private boolean mIsParallel = false;
        private WebSession.CacheStrategy mCacheStrategy = WebSession.CacheStrategy.DISABLE_CACHE;
        private WebSession.CacheStrategy mDelayCacheStrategy = WebSession.CacheStrategy.DISABLE_CACHE;

        public Builder() {
        }

        public Builder queueName(String queueName) {
            mQueueName = queueName == null ? DEFAULT_QUEUE : queueName;
            return this;
        }

        public Builder isParallel(boolean parallel) {
            mIsParallel = parallel;
            return this;
        }

        public Builder cacheStrategy(WebSession.CacheStrategy strategy) {
            mCacheStrategy = strategy;
            return this;
        }

        public Builder delayCacheStrategy(WebSession.CacheStrategy strategy) {
            mDelayCacheStrategy = strategy;
            return this;
        }

        public WebSessionConfig build() {
            return new WebSessionConfig(this);
        }
    }
}
