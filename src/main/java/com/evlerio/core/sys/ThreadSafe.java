package com.evlerio.core.sys;

/**
 * Marks a type whose members may be called from any thread.
 */
public interface ThreadSafe {
}
