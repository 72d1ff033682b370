package com.evlerio.reader.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evlerio.core.app.Singleton;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's connectivity (the system's connectivity broadcasts) and tells listeners
 * when it changes: {@link OnConnectivityChangedListener} on every change,
 * {@link OnConnectedStateChangeListener} only when "connected or not" flips.
 */
public class NetworkMonitor implements Singleton {
    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(NetworkMonitor monitor);
    }

    public interface OnConnectedStateChangeListener {
        void onConnectedStateChange(NetworkMonitor monitor);
    }

    private static NetworkMonitor sInstance = null;

    private final Context mContext;
    private final CopyOnWriteArrayList<OnConnectivityChangedListener> mNetworkListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnConnectedStateChangeListener> mConnectStateListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mConnected;
    private volatile boolean mWifiConnected;
    private volatile boolean mMobileConnected;
    private volatile boolean mNotifiedConnected;

    private NetworkMonitor(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        refresh();
        mNotifiedConnected = mConnected;
        final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChanged();
            }
        }, filter);
    }

    public static synchronized void startup(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkMonitor(context);
        }
    }

    public static NetworkMonitor get() {
        return sInstance;
    }

    public boolean isNetworkConnected() {
        refresh();
        return mConnected;
    }

    public boolean isWifiConnected() {
        refresh();
        return mWifiConnected;
    }

    public boolean isMobileConnected() {
        refresh();
        return mMobileConnected;
    }

    /**
     * The device's IPv4 address on the Wi-Fi network, or null when not on Wi-Fi.
     */
    public InetAddress getWifiAddress() {
        if (!isWifiConnected()) {
            return null;
        }
        try {
            final WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                final WifiInfo info = wifi.getConnectionInfo();
                if (info != null && info.getIpAddress() != 0) {
                    final int ip = info.getIpAddress();
                    return InetAddress.getByAddress(new byte[]{
                            (byte) (ip & 0xff), (byte) ((ip >> 8) & 0xff),
                            (byte) ((ip >> 16) & 0xff), (byte) ((ip >> 24) & 0xff)});
                }
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (Throwable t) {
            // no address
        }
        return null;
    }

    public void addNetworkListener(OnConnectivityChangedListener listener) {
        if (listener != null && !mNetworkListeners.contains(listener)) {
            mNetworkListeners.add(listener);
        }
    }

    public void removeNetworkListener(OnConnectivityChangedListener listener) {
        mNetworkListeners.remove(listener);
    }

    public void addConnectStateListener(OnConnectedStateChangeListener listener) {
        if (listener != null && !mConnectStateListeners.contains(listener)) {
            mConnectStateListeners.add(listener);
        }
    }

    public void removeConnectStateListner(OnConnectedStateChangeListener listener) {
        mConnectStateListeners.remove(listener);
    }

    private void onNetworkChanged() {
        final boolean wasConnected = mNotifiedConnected;
        refresh();
        mNotifiedConnected = mConnected;
        for (OnConnectivityChangedListener listener : mNetworkListeners) {
            listener.onConnectivityChanged(this);
        }
        if (wasConnected != mNotifiedConnected) {
            for (OnConnectedStateChangeListener listener : mConnectStateListeners) {
                listener.onConnectedStateChange(this);
            }
        }
    }

    private void refresh() {
        boolean connected = false;
        boolean wifi = false;
        boolean mobile = false;
        try {
            final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                connected = true;
                wifi = info.getType() == ConnectivityManager.TYPE_WIFI
                        || info.getType() == ConnectivityManager.TYPE_ETHERNET;
                mobile = info.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Throwable t) {
            // treated as offline
        }
        mConnected = connected;
        mWifiConnected = wifi;
        mMobileConnected = mobile;
    }
}
