/*
 * Wraps another ManagedContextBase, which must also be a Context, and layers its own local feature
 * set over it. Feature lookups check this wrapper's set first and fall back to the base, while
 * global registration goes straight to the base. It also caches a layout inflater bound to itself
 * and a Resources object, built from an override configuration if one was applied before the first
 * getResources call.
 */
package com.evlerio.core.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * {@link ManagedContextBase}的Wrapper。
 */
public class ManagedContextWrapper extends ContextWrapper implements ManagedContextBase {

    private final ManagedContextBase mBase;

    private LayoutInflater mInflater;
    private Resources mResources;
    private Configuration mOverrideConfiguration;

    private final FeatureSet mFeatureSet = new FeatureSet();

    /**
     * <p>
     * 构造instance。
     * </p>
     *
     * @param base 之前的{@link ManagedContextBase}。
     */
    public ManagedContextWrapper(ManagedContextBase base) {
        // The base must also be a Context; otherwise this cast throws ClassCastException during
        // construction.
        super((Context) base);
        mBase = base;
    }

    @Override
    public <T extends Feature> T queryFeature(Class<T> clazz) {
        Feature feature = mFeatureSet.queryFeature(clazz);
        if (feature != null) {
            return (T) feature;
        }
        return mBase.queryFeature(clazz);
    }

    @Override
    public <T extends Feature> T queryLocalFeature(Class<T> clazz) {
        Feature feature = mFeatureSet.queryFeature(clazz);
        if (feature != null) {
            return (T) feature;
        }
        return mBase.queryLocalFeature(clazz);
    }

    @Override
    public boolean registerLocalFeature(Feature feature) {
        return mFeatureSet.registerLocalFeature(feature);
    }

    @Override
    public boolean unregisterLocalFeature(Feature feature) {
        // This wrapper's own set is tried first, and the base is asked only when nothing was
        // removed here, so one call removes the feature from at most one level.
        if (mFeatureSet.unregisterLocalFeature(feature)) {
            return true;
        }
        return mBase.unregisterLocalFeature(feature);
    }

    @Override
    public boolean registerGlobalFeature(Feature feature) {
        return mBase.registerGlobalFeature(feature);
    }

    @Override
    public boolean unregisterGlobalFeature(Feature feature) {
        return mBase.unregisterGlobalFeature(feature);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        if (mInflater == null) {
            // Calling super avoids this class's getSystemService override, which would route
            // LAYOUT_INFLATER_SERVICE straight back into this method.
            LayoutInflater inflater = (LayoutInflater)super.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater == null) {
                return null;
            }
            // Cloning binds the inflater to this wrapper, so views it inflates get this context
            // rather than the base.
            mInflater = inflater.cloneInContext(this);
        }
        return mInflater;
    }

    @Override
    public void setLayoutInflater(LayoutInflater layoutInflater) {
        mInflater = layoutInflater;
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            return getLayoutInflater();
        }
        return super.getSystemService(name);
    }

    @Override
    public Resources getResources() {
        // Resolved once and then cached, which is why applyOverrideConfiguration refuses to run
        // after this.
        if (mResources == null) {
            if (mOverrideConfiguration == null) {
                mResources = super.getResources();
            } else {
                Context configurationContext = createConfigurationContext(mOverrideConfiguration);
                mResources = configurationContext.getResources();
            }
        }
        return mResources;
    }

    @Override
    public Configuration getOverrideConfiguration() {
        return mOverrideConfiguration;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Only allowed once, and only before the first getResources call.
        if (mResources != null) {
            throw new IllegalStateException("getResources() or getAssets() has already been called");
        }
        if (mOverrideConfiguration != null) {
            throw new IllegalStateException("Override configuration has already been set");
        }
        // Stores a copy, so later edits to the caller's Configuration object do not change this
        // wrapper's override.
        mOverrideConfiguration = new Configuration(overrideConfiguration);
    }
}
