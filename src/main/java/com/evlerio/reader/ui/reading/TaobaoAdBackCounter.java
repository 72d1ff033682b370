package com.evlerio.reader.ui.reading;

public class TaobaoAdBackCounter {
    /**
     * 300000 ms is five minutes.
     */
    private static final long VALID_THRESHHOLD = 300000;
    /**
     * This is 0 until start() runs, so isValidReturn() is false before then.
     */
    private long mStartTime;

    public void start() {
        this.mStartTime = System.currentTimeMillis();
    }

    // A return counts only if it happens within the threshold after start().
    public boolean isValidReturn() {
        return System.currentTimeMillis() - this.mStartTime <= VALID_THRESHHOLD;
    }
}
