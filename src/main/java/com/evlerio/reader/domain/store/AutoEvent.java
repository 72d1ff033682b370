/*
 * Mutable event record holding category, label, action and value, stamped in epoch milliseconds
 * when constructed.
 */
package com.evlerio.reader.domain.store;

public class AutoEvent {
    public String mCategory = "";
    public String mLabel = "";
    public String mAction = "";
    public int mValue = 0;
    public long mCurrentTime = System.currentTimeMillis();
    public String mFrom = "Android";
}
