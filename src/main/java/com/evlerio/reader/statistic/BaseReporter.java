/*
 * Abstract reporting hook for store actions and UI-init completion. get() returns whatever a
 * subclass stored in mSingleton, and returns null until one does.
 */
package com.evlerio.reader.statistic;

public abstract class BaseReporter {

    protected static BaseReporter mSingleton;

    protected BaseReporter() {
    }

    public static BaseReporter get() {
        return mSingleton;
    }

    public abstract void trackStore(String storeName, String type, String id, String action);

    public abstract void logAppUiInitDone();

}
