package com.evlerio.core.app;

/**
 * What holds a {@link Controller}: another controller, or the activity holding the content
 * controller.
 */
public interface ControllerParent {
    ManagedContextBase getContext();
}
