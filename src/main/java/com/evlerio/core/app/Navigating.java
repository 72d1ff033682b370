package com.evlerio.core.app;

/**
 * Something that can go to a destination named by a string (a scene, a path or a URL).
 */
public interface Navigating {
    /**
     * @return whether the destination is known here and going there started
     */
    boolean navigate(String destination, Object param, boolean animated, Runnable done);

    boolean navigateSmoothly(String destination);

    boolean navigateSmoothly(String destination, Runnable done);
}
