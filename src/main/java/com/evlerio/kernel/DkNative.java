package com.evlerio.kernel;

/**
 * Base of the kernel's library classes. The kernel's layout engine is not shipped as a native
 * library here, so nothing is loaded: the library classes are served in Java.
 */
public abstract class DkNative {
    protected DkNative() {
    }
}
