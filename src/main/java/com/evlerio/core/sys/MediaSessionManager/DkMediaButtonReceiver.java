/*
 * Relays every non-null media button broadcast to the statically registered listeners, running the
 * loop over them through MainThread.run.
 */
package com.evlerio.core.sys.MediaSessionManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlerio.core.sys.MainThread;

import java.util.concurrent.CopyOnWriteArrayList;

public class DkMediaButtonReceiver extends BroadcastReceiver {

    /**
     * Static, so listeners added through the static methods reach whichever receiver instance
     * handles the broadcast; addIfAbsent keeps each listener once.
     */
    static CopyOnWriteArrayList<MediaButtonReceiverListener> registers = new CopyOnWriteArrayList<MediaButtonReceiverListener>();


    public static final void addMediaButtonReceiver(MediaButtonReceiverListener register) {
        registers.addIfAbsent(register);
    }

    public static final void removeMediaButtonReceiver(MediaButtonReceiverListener register) {
        registers.remove(register);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent is dropped before any listener sees it.
        if (intent == null) {
            return;
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (MediaButtonReceiverListener register : registers) {
                    register.onMediaButtonReceive(context, intent);
                }
            }
        });
    }
}
