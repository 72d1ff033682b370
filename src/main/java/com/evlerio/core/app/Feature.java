package com.evlerio.core.app;

/**
 * A capability a controller, activity or the application publishes to its context chain, found
 * by {@link ManagedContextBase#queryFeature(Class)}.
 */
public interface Feature {
}
