/*
 * Tracks whether the device screen is on by registering itself in its constructor for screen-on
 * and screen-off broadcasts, keeping the latest state and calling every added listener after each
 * such broadcast. startup must run before get can return the instance held in the static wrapper.
 * Listeners get no argument and read the new state back through isScreenOn.
 */
package com.evlerio.reader.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;

import java.util.LinkedList;

public class ScreenStatusMonitor extends BroadcastReceiver implements Singleton {
    public interface ScreenStatusChangeListener {
        void onScreenStatusChanged();
    }

    private final Context mContext;
    private final LinkedList<ScreenStatusChangeListener> mListenerList = new LinkedList<>();
    /**
     * Starts as true, so isScreenOn reports on until the first screen-off broadcast arrives.
     */
    private boolean mIsScreenOn = true;
    private static final SingletonWrapper<ScreenStatusMonitor> sWrapper = new SingletonWrapper<>();

    protected ScreenStatusMonitor(Context context) {
        mContext = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registering here means constructing the monitor is enough to start receiving events, and
        // no unregister call exists in this class.
        mContext.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // TextUtils.equals accepts a null action, which matches neither branch and is ignored.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
            // The state is set before notifying, so listeners calling isScreenOn see the new
            // value.
            mIsScreenOn = true;
            notifyScreenStatusChanged();
        } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
            mIsScreenOn = false;
            notifyScreenStatusChanged();
        }
    }

    public static void startup(Context context) {
        // Each call constructs a new monitor and so registers one more receiver.
        sWrapper.set(new ScreenStatusMonitor(context));
    }

    public static ScreenStatusMonitor get() {
        return sWrapper.get();
    }

    public boolean isScreenOn() {
        return mIsScreenOn;
    }

    public void addListener(ScreenStatusChangeListener listener) {
        mListenerList.add(listener);
    }

    public void removeListener(ScreenStatusChangeListener listener) {
        mListenerList.remove(listener);
    }

    private void notifyScreenStatusChanged() {
        // Listeners run in the order they were added, and one added twice is called twice.
        for (ScreenStatusChangeListener listener : mListenerList) {
            listener.onScreenStatusChanged();
        }
    }
}
