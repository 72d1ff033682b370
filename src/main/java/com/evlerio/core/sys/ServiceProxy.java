/*
 * Binds to a service for one task and returns a Future for that task's result. A subclass calls
 * setTask once with a ProxyTask, and the proxy binds with BIND_AUTO_CREATE. When the connection
 * comes up it passes the binder to onConnected, then runs the task through PooledThread.run. When
 * the future finishes, whether it completes, fails or is cancelled, it unbinds. A failed bind
 * cancels the future at once, which also takes that unbind path.
 */
package com.evlerio.core.sys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Debug;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public abstract class ServiceProxy {

    /**
     * Narrows Callable's checked exception to RemoteException, the one a binder call throws.
     */
    protected interface ProxyTask<Result> extends Callable<Result> {
        Result call() throws RemoteException;
    }

    private static final boolean DEBUG_PROXY = true;

    protected final String mTag;
    protected final Intent mIntent;

    private final ProxyConnection mConnection = new ProxyConnection();
    private final Context mContext;

    private String mName = " unnamed";
    private long mStartTime;
    private int mTimeout = 45;
    private boolean mTaskSet = false;

    public ServiceProxy(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mTag = getClass().getSimpleName();

        if (DEBUG_PROXY) {
            if (Debug.isDebuggerConnected()) {
                // With a debugger attached the timeout is multiplied by four, so 45 becomes 180.
                mTimeout = mTimeout << 2;
            }
        }
    }

    public ServiceProxy setTimeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    public int getTimeout() {
        return mTimeout;
    }

    protected <Result> Future<Result> setTask(final ProxyTask<Result> task, final String name) throws IllegalStateException {
        // One proxy serves one task; a second call throws before touching the connection.
        if (mTaskSet) {
            throw new IllegalStateException("Cannot call setTask twice on the same ServiceProxy.");
        }

        mTaskSet = true;
        mName = name;

        if (DEBUG_PROXY) {
            mStartTime = System.currentTimeMillis();
            Log.v(mTag, "Bind requested for task " + mName);
        }

        final FutureTask<Result> future = new FutureTask<Result>(task) {
            @Override
            protected void done() {
                // done() runs on completion and on cancellation, so unbinding follows every
                // outcome. After a failed bind this unbinds a connection that was never bound,
                // which is why RuntimeException is caught.
                try {
                    mContext.unbindService(mConnection);
                } catch (RuntimeException e) {
                    Log.e(mTag, "RuntimeException when trying to unbind from service", e);
                }
            }
        };
        // Stored before binding so the connection can run it as soon as the service connects.
        mConnection.mFuture = future;

        if (!mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(mTag, "Unable to bind to service for task " + mName);
            future.cancel(false);
        }
        return future;
    }

    public abstract void onConnected(IBinder service);

    public abstract void onDisconnected();

    private class ProxyConnection<Result> implements ServiceConnection {
        RunnableFuture<Result> mFuture;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            if (DEBUG_PROXY) {
                Log.v(mTag, "Connected: " + className.getShortClassName() + " at " + (System.currentTimeMillis() - mStartTime) + "ms");
            }

            // onConnected gets the binder before the task starts running.
            onConnected(service);
            PooledThread.run(mFuture);
        }

        public void onServiceDisconnected(ComponentName className) {
            onDisconnected();

            if (DEBUG_PROXY) {
                Log.v(mTag, "Disconnected: " + className.getShortClassName() + " at " + (System.currentTimeMillis() - mStartTime) + "ms");
            }
        }
    }
}
