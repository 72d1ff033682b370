/*
 * Caches the device's charging status and power source from battery-change broadcasts. startup
 * builds the instance that get returns, and the constructor registers it as a receiver; onReceive
 * then updates the fields that isAnyPlugged reads.
 */
package com.evlerio.reader.common.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.ThreadSafe;

public class BatteryMonitor extends BroadcastReceiver implements Singleton, ThreadSafe {
    private static SingletonWrapper<BatteryMonitor> sWrapper = new SingletonWrapper<BatteryMonitor>();
    private final Context mContext;
    private int mBattryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Bitmask of power sources, kept at 0 (no source) until a broadcast arrives.
     */
    private int mPlugged = 0;

    protected BatteryMonitor(Context context) {
        this.mContext = context;
        this.mContext.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public boolean isAnyPlugged() {
        // A mask of BATTERY_PLUGGED_USB gives true; 0 gives false.
        return (mPlugged & (BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS)) != 0;
    }

    public static void startup(Context context) {
        // Each call constructs and registers a new receiver.
        sWrapper.set(new BatteryMonitor(context));
    }

    public static BatteryMonitor get() {
        return sWrapper.get();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passing the cached value as the default keeps it when an extra is absent.
        mBattryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, mBattryStatus);
        mPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, mPlugged);
    }
}
