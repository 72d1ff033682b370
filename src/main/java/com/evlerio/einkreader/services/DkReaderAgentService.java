package com.evlerio.einkreader.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The reader process's AIDL entry point. Home binds it by name (DkClientFactory) and receives the
 * IDkReaderAgent binder, which hands out the shelf and account services.
 */
public class DkReaderAgentService extends Service {
    private DkReaderAgentImpl mAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        mAgent = new DkReaderAgentImpl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same agent, so the account service it caches is shared.
        return mAgent;
    }
}
