package com.norlatix.common.base;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.data.Session;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

/**
 * Base of the payment presenters. While no view is attached, getView answers with a stand-in view
 * that ignores every call, so work ending after the screen left does no harm.
 */
public class Presenter<V extends IView> implements IPresenter {
    private final String mId = UUID.randomUUID().toString();
    private final Class<V> mViewClass;
    private final V mDetachedView;
    private V mView;
    private Context mContext;
    private Session mSession;
    private Bundle mArguments = new Bundle();

    @SuppressWarnings("unchecked")
    public Presenter(Class<V> viewClass) {
        mViewClass = viewClass;
        mDetachedView = (V) Proxy.newProxyInstance(viewClass.getClassLoader(), new Class<?>[]{viewClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return false;
                        }
                        if (type.isPrimitive() && type != void.class) {
                            return Array.get(Array.newInstance(type, 1), 0);
                        }
                        return null;
                    }
                });
    }

    protected V getView() {
        return mView != null ? mView : mDetachedView;
    }

    protected Bundle getArguments() {
        return mArguments;
    }

    protected void onInit(Bundle savedInstanceState) {
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public Session getSession() {
        return mSession;
    }

    @Override
    public void init(Context context, Session session, Bundle args, Bundle savedInstanceState) {
        mContext = context;
        mSession = session;
        mArguments = args == null ? new Bundle() : args;
        onInit(savedInstanceState);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume(IView view) {
        attach(view);
    }

    @Override
    public void save(Bundle toSaveBundle) {
    }

    @Override
    public void release() {
        detach();
    }

    @Override
    public void attach(IView view) {
        mView = mViewClass.isInstance(view) ? mViewClass.cast(view) : null;
    }

    @Override
    public void detach() {
        mView = null;
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
    }
}
