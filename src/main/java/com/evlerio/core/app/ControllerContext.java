/*
 * Resolves features for a controller through a chain of contexts. The lookup tries the
 * controller's own features, then the context of the controller's parent, then the mum context it
 * was built with, then the global context. The owning controller is held weakly. Once it is
 * collected, the local and parent steps yield null and lookup falls through to the mum and global
 * contexts.
 */
package com.evlerio.core.app;

import android.content.Context;

import java.lang.ref.WeakReference;

final class ControllerContext extends ManagedContext {
    /**
     * Weak so this context never keeps its controller alive.
     */
    private final WeakReference<Controller> mOwner;
    private final ManagedContextBase mMumContext;

    protected ControllerContext(ManagedContextBase mumContext, Controller owner) {
        // The cast requires the mum context to also be a Context, or construction throws
        // ClassCastException.
        super(AppUtils.getActivity((Context) mumContext));

        mMumContext = mumContext;
        mOwner = new WeakReference<Controller>(owner);
    }

    @Override
    public <T extends Feature> T queryLocalFeature(Class<T> clazz) {
        Controller owner = mOwner.get();
        // A collected owner means no local features, even though the base context still exists.
        if (owner == null) {
            return null;
        }

        return super.queryLocalFeature(clazz);
    }

    @Override
    public <T extends Feature> T queryFeature(Class<T> clazz) {
        T feature = queryLocalFeature(clazz);
        if (feature != null) {
            return feature;
        }

        ManagedContextBase parentContext = parentContext();
        if (parentContext != null) {
            feature = parentContext.queryFeature(clazz);
        }
        if (feature != null) {
            return feature;
        }

        // The mum context is only asked when it differs from the parent context
        ManagedContextBase mumContext = mumContext();
        if (mumContext != null && mumContext != parentContext) {
            feature = mumContext.queryFeature(clazz);
        }
        if (feature != null) {
            return feature;
        }

        return globalContext().queryFeature(clazz);
    }

    private final ManagedContextBase parentContext() {
        Controller owner = mOwner.get();
        if (owner == null) {
            return null;
        }

        ControllerParent parent = owner.getParent();
        // A controller without a parent skips straight to the mum context in queryFeature.
        if (parent == null) {
            return null;
        }

        return parent.getContext();
    }

    private final ManagedContextBase mumContext() {
        return mMumContext;
    }
}
