/*
 * Lets a fragment carry add-on decorators, at most one per concrete class, and forwards each of
 * its lifecycle steps to them. The constructor passes the new instance to DecoratorFactory, and
 * each decorator added through decorate gets onDecorated right away. Every do* override runs the
 * superclass step first and then calls the matching callback on each registered decorator, so
 * decorators always see a step after the fragment's own handling of it. The decorator map is
 * created only on the first decorate call; while it is null, every forward is skipped.
 */
package com.norlatix.common.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ConcurrentHashMap;

public class DecoratableFragment extends StepFragment {

    private static final String TAG = "DecoratableFragment";
    /**
     * Keyed by each decorator's runtime class. ConcurrentHashMap gives no defined iteration order,
     * so decorators must not rely on being called in the order they were added.
     */
    private ConcurrentHashMap<Class<? extends FragmentDecorator>, FragmentDecorator> mDecorators;

    public DecoratableFragment() {
        // Runs inside the superclass constructor, before any subclass field initializers or
        // constructor body, so subclass state is not yet set when the factory sees this instance.
        DecoratorFactory.decorate(this);
    }

    protected void decorate(FragmentDecorator decorator) {
        Log.v(TAG, "DecoratableFragment.decorate, " + decorator.getClass() + ", " + getClass());
        if (mDecorators == null) {
            mDecorators = new ConcurrentHashMap<Class<? extends FragmentDecorator>, FragmentDecorator>();
        }

        // The check uses the exact runtime class, so decorators of different classes can coexist,
        // but a second instance of the same class throws and leaves the first one registered.
        if (mDecorators.containsKey(decorator.getClass())) {
            throw new IllegalArgumentException("Only one decorator is valid for the same type!");
        }
        mDecorators.put(decorator.getClass(), decorator);

        // The decorator is stored before this call, so findDecoratorByType already finds it inside
        // onDecorated.
        decorator.onDecorated(this);
    }

    /**
     * The lookup matches the exact class key only: asking for a superclass or interface returns
     * null unless that exact class was registered. The unchecked cast holds because each key is
     * its value's own class.
     */
    public <T extends FragmentDecorator> T findDecoratorByType(Class<T> clazz) {
        if (mDecorators != null) {
            return (T) mDecorators.get(clazz);
        }
        return null;
    }

    @Override
    public void doAttach(Activity activity) {
        super.doAttach(activity);
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onAttach(activity);
        }
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);

        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onCreate(savedInstanceState);
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Decorators' onCreateView returns nothing, so the view returned here is always the one
        // the superclass inflated.
        View view = super.doInflateView(inflater, container, savedInstanceState);
        if (mDecorators == null) {
            return view;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void doStart() {
        super.doStart();
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onStart();
        }
    }

    @Override
    public void doResume() {
        super.doResume();
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onResume();
        }
    }

    @Override
    public void doPause() {
        super.doPause();
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onPause();
        }
    }

    @Override
    public void doStop() {
        super.doStop();
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onStop();
        }
    }

    @Override
    public void doDestroy() {
        super.doDestroy();
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onDestroy();
        }
    }

    @Override
    public void doDetach() {
        super.doDetach();
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onDetach();
        }
    }

    @Override
    public void doActivityResult(int requestCode, int resultCode, Intent data) {
        super.doActivityResult(requestCode, resultCode, data);
        if (mDecorators == null) {
            return;
        }

        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void doSaveInstanceState(Bundle outState) {
        super.doSaveInstanceState(outState);
        if (mDecorators == null) {
            return;
        }

        // All decorators write into the same outState as the fragment, so their keys share one
        // Bundle.
        for (FragmentDecorator decorator : mDecorators.values()) {
            decorator.onSaveInstanceState(outState);
        }
    }
}
