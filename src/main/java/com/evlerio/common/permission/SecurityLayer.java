/*
 * Wraps an interface in a dynamic proxy that checks the calling Binder uid before each method
 * call. It then forwards the call to whatever instance the supplied IActiveProxy returns at that
 * moment. Subclasses decide each uid through hasPermissionForUid, and the answer is cached for the
 * life of this object.
 */
package com.evlerio.common.permission;

import android.os.Binder;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class SecurityLayer<T> implements InvocationHandler {
    protected final static String TAG = "SecurityLayer";

    private final IActiveProxy mActively;
    private final SparseBooleanArray mUidToPermissions;

    public SecurityLayer(IActiveProxy<T> actively) {
        mActively = actively;
        mUidToPermissions = new SparseBooleanArray();
    }

    public T createSecureObject(Class<T> tclass) {
        // Proxy.newProxyInstance requires tclass to be an interface. Every call on the result,
        // including equals, hashCode and toString, goes through invoke.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{tclass}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        checkPermission();
        Object activeInstance = mActively.getActiveProxyInstance();
        if (activeInstance == null) {
            throw new IllegalStateException("No active proxy instance");
        }
        // Exceptions thrown by the target arrive wrapped in InvocationTargetException; rethrow the cause.
        try {
            return method.invoke(activeInstance, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    private synchronized void checkPermission() throws SecurityException {
        // Outside an incoming Binder transaction, this returns the process's own uid.
        int currentUid = Binder.getCallingUid();
        int index = mUidToPermissions.indexOfKey(currentUid);
        boolean hasPermission;
        if (index < 0) {
            hasPermission = hasPermissionForUid(currentUid);
            // Denials are cached too, so a uid refused once keeps getting SecurityException
            // without hasPermissionForUid being asked again.
            mUidToPermissions.put(currentUid, hasPermission);
        } else {
            hasPermission = mUidToPermissions.valueAt(index);
        }
        Log.v(TAG, String.format("check permission, uid = %s, permission %s", currentUid, hasPermission));
        if (!hasPermission) {
            throw new SecurityException();
        }
    }

    protected abstract boolean hasPermissionForUid(int currentUid);
}
