/*
 * Bound service in which every bind returns a new DkHomeImpl built on the application context.
 */
package com.evlerio.home.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evlerio.home.sdk.DkHomeImpl;

public class DkHomeAgentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new DkHomeImpl(getApplicationContext());
    }
}
