package com.evlerio.core.sys;

/**
 * A value that comes later: {@link #get()} waits until {@link #receive(Object)} hands it in.
 */
public class Coming<T> {
    private T mValue = null;
    private boolean mReceived = false;

    public Coming() {
    }

    /**
     * Hands the value in and wakes the waiting readers. Only the first value is kept.
     */
    public synchronized void receive(T value) {
        if (mReceived) {
            return;
        }
        mValue = value;
        mReceived = true;
        notifyAll();
    }

    public synchronized boolean isReceived() {
        return mReceived;
    }

    /**
     * Waits for the value without giving in to interruption (the interrupt is kept).
     */
    public synchronized T get() {
        boolean interrupted = false;
        while (!mReceived) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mValue;
    }
}
