package com.evlerio.reader;

import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebSession;

/**
 * The reader process's application: starts the reader's environment, consent and services when
 * the process starts, then marks the start phases of {@link DkApp}.
 */
public abstract class DkReader extends DkApp {

    public static DkReader get() {
        return (DkReader) DkApp.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReaderEnv.startup(this);
        PrivacyManager.startup(this);
        NetworkMonitor.startup(this);
        WebSession.setConnectionEnabled(isWebAccessEnabled());
        startServices();
        setPreReady();
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                startBackgroundServices();
                setReady();
            }
        });
    }

    /**
     * Starts the reader's managers on the main thread, before the pre-ready queue runs.
     */
    protected void startServices() {
    }

    /**
     * Runs off the main thread once the managers exist, before the ready queue runs.
     */
    protected void startBackgroundServices() {
    }
}
