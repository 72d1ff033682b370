package com.evlerio.core.sys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * A binding to a service that hands out its AIDL interface. The interface is made from the
 * binder's descriptor (the generated Stub.asInterface of that interface).
 */
public class ServiceBinding<T extends IInterface> {
    private static final long CONNECT_TIMEOUT = 5000;

    private final ComponentName mComponent;
    private final Object mLock = new Object();
    private T mInterface = null;
    private boolean mBinding = false;
    private Context mContext = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            T iface = asInterface(service);
            synchronized (mLock) {
                mInterface = iface;
                mBinding = false;
                mLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mLock) {
                mInterface = null;
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            synchronized (mLock) {
                mInterface = null;
                mBinding = false;
                mLock.notifyAll();
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            synchronized (mLock) {
                mBinding = false;
                mLock.notifyAll();
            }
        }
    };

    public ServiceBinding(ComponentName component) {
        mComponent = component;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    /**
     * Binds to the service (creating it when needed); true when the bind was started.
     */
    public boolean bind(Context context) {
        synchronized (mLock) {
            if (mInterface != null || mBinding) {
                return true;
            }
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mBinding = true;
        }
        boolean started;
        try {
            started = mContext.bindService(new Intent().setComponent(mComponent), mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            synchronized (mLock) {
                mBinding = false;
            }
        }
        return started;
    }

    public void unbind() {
        Context context;
        synchronized (mLock) {
            context = mContext;
            mInterface = null;
            mBinding = false;
        }
        if (context != null) {
            try {
                context.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // not bound
            }
        }
    }

    /**
     * The service's interface, or null when not connected. Off the main thread it waits a while
     * for a bind under way.
     */
    public T getInterface() {
        synchronized (mLock) {
            if (mInterface != null && !mInterface.asBinder().isBinderAlive()) {
                mInterface = null;
            }
            if (mInterface == null && mBinding && Looper.myLooper() != Looper.getMainLooper()) {
                long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
                long left;
                while (mInterface == null && mBinding && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        mLock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            return mInterface;
        }
    }

    @SuppressWarnings("unchecked")
    private T asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        try {
            String descriptor = binder.getInterfaceDescriptor();
            IInterface local = binder.queryLocalInterface(descriptor);
            if (local != null) {
                return (T) local;
            }
            Class<?> stub = Class.forName(descriptor + "$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            return (T) asInterface.invoke(null, binder);
        } catch (Exception e) {
            return null;
        }
    }
}
