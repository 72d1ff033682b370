package com.evlerio.core.app;

/**
 * A dialog that is opened with a listener and closed when done.
 */
public interface Dialog {
    boolean isOpened();

    void close();
}
