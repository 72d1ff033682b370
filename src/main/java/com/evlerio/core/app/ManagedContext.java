package com.evlerio.core.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * A {@link ContextWrapper} that keeps its own local features and falls back to the global
 * (application-wide) features.
 */
public abstract class ManagedContext extends ContextWrapper implements ManagedContextBase {
    private static GlobalContext sFallbackGlobalContext = null;

    private final FeatureSet mLocalFeatures = new FeatureSet();
    private LayoutInflater mInflater = null;
    private Resources mResources = null;
    private Configuration mOverrideConfiguration = null;

    protected ManagedContext(Context base) {
        super(base);
    }

    /**
     * Returns the managed context behind a plain context: the context itself, the context of a
     * managed activity or wrapper it stands for, or the global context when there is none.
     */
    public static ManagedContext of(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof ManagedContext) {
                return (ManagedContext) c;
            }
            if (c instanceof ManagedActivity) {
                return ((ManagedActivity) c).getManagedContext();
            }
            if (c instanceof ManagedContextBase) {
                return new BaseAdapter(c, (ManagedContextBase) c);
            }
            if (c instanceof ContextWrapper) {
                Context base = ((ContextWrapper) c).getBaseContext();
                if (base == c) {
                    break;
                }
                c = base;
            } else {
                break;
            }
        }
        return globalContextOf(context);
    }

    @Override
    public <T extends Feature> T queryFeature(Class<T> clazz) {
        T feature = queryLocalFeature(clazz);
        if (feature != null) {
            return feature;
        }
        ManagedContext global = globalContext();
        if (global == null || global == this) {
            return null;
        }
        return global.queryFeature(clazz);
    }

    @Override
    public <T extends Feature> T queryLocalFeature(Class<T> clazz) {
        return mLocalFeatures.queryFeature(clazz);
    }

    @Override
    public boolean registerLocalFeature(Feature feature) {
        return mLocalFeatures.registerLocalFeature(feature);
    }

    @Override
    public boolean unregisterLocalFeature(Feature feature) {
        return mLocalFeatures.unregisterLocalFeature(feature);
    }

    @Override
    public boolean registerGlobalFeature(Feature feature) {
        return globalContext().registerLocalFeature(feature);
    }

    @Override
    public boolean unregisterGlobalFeature(Feature feature) {
        return globalContext().unregisterLocalFeature(feature);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        if (mInflater == null) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return null;
            }
            // Views inflated by the clone get this context, so they reach its features.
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
        if (mOverrideConfiguration == null) {
            mResources = super.getResources();
            return mResources;
        }
        if (mResources == null) {
            mResources = createConfigurationContext(mOverrideConfiguration).getResources();
        }
        return mResources;
    }

    @Override
    public Configuration getOverrideConfiguration() {
        return mOverrideConfiguration;
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (mResources != null) {
            throw new IllegalStateException("getResources() has already been called");
        }
        if (mOverrideConfiguration != null) {
            throw new IllegalStateException("Override configuration has already been set");
        }
        mOverrideConfiguration = new Configuration(overrideConfiguration);
    }

    /**
     * The context that holds the features of the whole application.
     */
    public final ManagedContext globalContext() {
        return globalContextOf(this);
    }

    private static ManagedContext globalContextOf(Context context) {
        ManagedApp app = ManagedApp.get();
        if (app != null) {
            return app.getGlobalContext();
        }
        synchronized (ManagedContext.class) {
            if (sFallbackGlobalContext == null) {
                Context appContext = context == null ? null : context.getApplicationContext();
                sFallbackGlobalContext = new GlobalContext(appContext != null ? appContext : context);
            }
            return sFallbackGlobalContext;
        }
    }

    /**
     * The application-wide context: its local features are the global features.
     */
    static final class GlobalContext extends ManagedContext {
        GlobalContext(Context base) {
            super(base);
        }

        @Override
        public <T extends Feature> T queryFeature(Class<T> clazz) {
            return queryLocalFeature(clazz);
        }

        @Override
        public boolean registerGlobalFeature(Feature feature) {
            return registerLocalFeature(feature);
        }

        @Override
        public boolean unregisterGlobalFeature(Feature feature) {
            return unregisterLocalFeature(feature);
        }
    }

    /**
     * Stands for a {@link ManagedContextBase} that is not a ManagedContext, passing every feature
     * call on to it.
     */
    static final class BaseAdapter extends ManagedContext {
        private final ManagedContextBase mTarget;

        BaseAdapter(Context base, ManagedContextBase target) {
            super(base);
            mTarget = target;
        }

        @Override
        public <T extends Feature> T queryFeature(Class<T> clazz) {
            return mTarget.queryFeature(clazz);
        }

        @Override
        public <T extends Feature> T queryLocalFeature(Class<T> clazz) {
            return mTarget.queryLocalFeature(clazz);
        }

        @Override
        public boolean registerLocalFeature(Feature feature) {
            return mTarget.registerLocalFeature(feature);
        }

        @Override
        public boolean unregisterLocalFeature(Feature feature) {
            return mTarget.unregisterLocalFeature(feature);
        }

        @Override
        public boolean registerGlobalFeature(Feature feature) {
            return mTarget.registerGlobalFeature(feature);
        }

        @Override
        public boolean unregisterGlobalFeature(Feature feature) {
            return mTarget.unregisterGlobalFeature(feature);
        }

        @Override
        public LayoutInflater getLayoutInflater() {
            return mTarget.getLayoutInflater();
        }
    }
}
