/*
 * Implements every StatisticManager operation with an empty body, so events, HTTP tracking, update
 * checks, error reports and activity lifecycle callbacks are all dropped. It keeps no state and
 * needs no call order. It can stand wherever a StatisticManager is expected and nothing is to be
 * recorded or sent.
 */
package com.evlerio.reader.statistic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evlerio.reader.common.webservices.HttpResponse;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.xiaomi.stat.MiStatParams;
import com.xiaomi.stat.NetAvailableEvent;

import java.util.HashMap;

public class PrivacyFreeStatisticMananger implements StatisticManager {
    @Override
    public void sendDelayedEvents() {

    }

    @Override
    public void checkUpdateManual(Context context) {

    }

    @Override
    public void checkUpdateAuto(Context context) {

    }

    /**
     * The runnable is never invoked here, so a caller that waits for this callback to continue
     * will not be resumed.
     */
    @Override
    public void detectUpdate(Context context, Runnable runnable) {

    }

    @Override
    public void reportError(String error) {

    }

    /**
     * Enabling has no effect, because no method here does anything whichever flag it receives.
     */
    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void onEvent(String category) {

    }

    @Override
    public void onEvent(String category, String action) {

    }

    @Override
    public void onEvent(String category, HashMap<String, String> map) {

    }

    /**
     * Neither argument is read, so null responses or results pass through without error.
     */
    @Override
    public void trackHttpEvent(HttpResponse response, WebQueryResult queryResult) {

    }

    @Override
    public void trackHttpEvent(HttpResponse response, String bookId) {

    }

    @Override
    public void onMiEvent(String category, String action, MiStatParams statParams) {

    }

    @Override
    public void onHttpEvent(NetAvailableEvent event) {

    }

    /**
     * Lifecycle callbacks are ignored as well, so registering this instance as a monitor records
     * nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
