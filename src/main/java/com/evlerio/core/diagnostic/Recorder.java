package com.evlerio.core.diagnostic;

/**
 * Fills a report of type R; see {@link Debugger#startRecord(String, Recorder)}.
 */
public abstract class Recorder<R extends Report> {
    public abstract void fillRecord(R report);
}
