package com.evlerio.core.net;

/**
 * Told how far an output has come, in percent.
 */
public interface OutputProgress {
    void progress(int percent);
}
