package com.evlerio.core.app;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * A context that takes part in feature lookup. Controllers, activities and the application each
 * have one; a query walks from the local context out to the global one.
 */
public interface ManagedContextBase {
    /**
     * Looks the feature up in this context, then in the contexts around it.
     */
    <T extends Feature> T queryFeature(Class<T> clazz);

    /**
     * Looks the feature up in this context only.
     */
    <T extends Feature> T queryLocalFeature(Class<T> clazz);

    boolean registerLocalFeature(Feature feature);

    boolean unregisterLocalFeature(Feature feature);

    boolean registerGlobalFeature(Feature feature);

    boolean unregisterGlobalFeature(Feature feature);

    LayoutInflater getLayoutInflater();

    void setLayoutInflater(LayoutInflater layoutInflater);

    Configuration getOverrideConfiguration();

    void applyOverrideConfiguration(Configuration overrideConfiguration);

    // Context members that callers reach through this type.
    Resources getResources();

    String getString(int resId);

    String getString(int resId, Object... formatArgs);

    ContentResolver getContentResolver();

    Object getSystemService(String name);
}
