/*
 * Listens for Bluetooth ACL broadcasts and, on a disconnect, asks the ShelfFeature of the
 * receiving context to sync the SD card. Connect events are matched but do nothing, and other
 * actions are ignored.
 */
package com.evlerio.home.bookshelf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlerio.core.app.ManagedContext;

public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
    public BluetoothStateBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ManagedContext managedContext = ManagedContext.of(context);
        // The feature may be absent from this context, which is why the disconnect branch checks
        // it for null.
        ShelfFeature shelfFeature = managedContext.queryFeature(ShelfFeature.class);

        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                if (shelfFeature != null) {
                    shelfFeature.syncSdCard();
                }
                break;
        }

    }
}
