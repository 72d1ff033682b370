package com.evlerio.reader.domain.store;

/**
 * Base of the server address tables. The process's config is kept in mSingleton: the home process sets a
 * HomeServerUriConfig, the reader process a DkServerUriConfig (when nothing else was set).
 */
public abstract class BaseServerUriConfig {
    protected static BaseServerUriConfig mSingleton = null;

    public static BaseServerUriConfig get() {
        if (mSingleton == null) {
            return DkServerUriConfig.get();
        }
        return mSingleton;
    }

    public abstract boolean isOnlineServer();

    /**
     * Scheme and host of the web API, e.g. "https://host".
     */
    public abstract String getWebRootUrl();
}
