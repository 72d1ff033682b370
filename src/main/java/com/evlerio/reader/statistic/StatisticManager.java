/*
 * Contract for the app's statistics service. It covers plain, action and keyed category events,
 * HTTP tracking from responses, update checks, error reporting, an on/off switch and activity
 * lifecycle callbacks. It extends ThreadSafe and ActivityLifecycleMonitor, and restates five of
 * the monitor's lifecycle callbacks with @Override.
 */
package com.evlerio.reader.statistic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.sys.ThreadSafe;
import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.xiaomi.stat.MiStatParams;
import com.xiaomi.stat.NetAvailableEvent;

import java.util.HashMap;

public interface StatisticManager extends ThreadSafe, ActivityLifecycleMonitor {
    void sendDelayedEvents();

    void checkUpdateManual(Context activity);

    void checkUpdateAuto(Context activity);

    /**
     * The runnable is handed to the implementation, and the no-op implementation never runs it, so
     * callers cannot count on it being called.
     */
    void detectUpdate(Context activity, Runnable runnable);

    void reportError(String error);

    void setEnabled(boolean enabled);

    /**
     * Three overloads carry a bare category, a category with one action, or a category with a map
     * of key-value pairs.
     */
    void onEvent(String category);

    void onEvent(String category, String action);

    void onEvent(String category, HashMap<String, String> map);

    /**
     * Both tracking overloads take the same response and differ only in their context: a parsed
     * query result or a book id.
     */
    void trackHttpEvent(HttpResponse response, WebQueryResult queryResult);

    void trackHttpEvent(HttpResponse response, String bookId);

    void onMiEvent(String category, String action, MiStatParams statParams);

    void onHttpEvent(NetAvailableEvent event);

    /**
     * These callbacks are declared again here, so every StatisticManager also serves as an
     * activity lifecycle monitor.
     */
    @Override
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    @Override
    void onActivityResumed(Activity activity);

    @Override
    void onActivityPaused(Activity activity);

    @Override
    void onActivityDestroyed(Activity activity);

    @Override
    void onActivityStopped(Activity activity);

}
