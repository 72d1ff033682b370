package com.evlerio.core.sys.MediaSessionManager;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears wired headsets plugged in or out and Bluetooth headsets connected or disconnected.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    private HeadsetReceiverListener mListener = null;

    public void setListener(HeadsetReceiverListener listener) {
        mListener = listener;
    }

    public void resetListener() {
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HeadsetReceiverListener listener = mListener;
        if (listener == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            if (!intent.hasExtra("state")) {
                return;
            }
            if (intent.getIntExtra("state", 0) == 1) {
                listener.insert();
            } else {
                listener.unplue();
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                listener.connect();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                listener.unConnect();
            }
        }
    }
}
