/*
 * Holds a binding to ToolService and forwards refresh calls to its binder once connected,
 * refreshing again after the user agrees to the privacy terms. The constructor registers with
 * PrivacyManager, so PrivacyManager.startup must run before startup here.
 */
package com.evlerio.reader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.MainThread;

public class ToolManager implements Singleton, PrivacyManager.PrivacyAgreedListener {
    private static final int FIRST_VERSION_CODE = 586190319;
    private final static SingletonWrapper<ToolManager> sWrapper = new SingletonWrapper<>();

    private ToolService.ToolBinder mBinder;
    /**
     * The binder is set on connect and cleared on disconnect; refresh checks it for null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (ToolService.ToolBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    public static void startup() {
        sWrapper.set(new ToolManager());
    }

    public static ToolManager get() {
        return sWrapper.get();
    }

    private ToolManager() {
        PrivacyManager.get().addOnPrivacyAgreedListener(this);
    }

    public void bindService(@NonNull Activity activity) {
        try {
            // Binding or unbinding errors are swallowed, so a call made while not bound does
            // nothing visible.
            activity.bindService(new Intent(activity, ToolService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            //ignore
        }
    }

    public void unbindService(@NonNull Activity activity) {
        try {
            activity.unbindService(mServiceConnection);
        } catch (Throwable t) {
            //ignore
        }
    }

    public void refresh() {
        // Without a connected binder the refresh is dropped and not queued.
        if (mBinder != null) {
            mBinder.refresh();
        }
    }

    public boolean support() {
        // Compares the version code stored as the first one against a fixed threshold.
        return ReaderEnv.get().getFirstVersionCode() >= FIRST_VERSION_CODE;
    }

    @Override
    public void onPrivacyAgreed() {
        // Runs later on the main thread, since agree() notifies listeners on the calling thread.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }
}
