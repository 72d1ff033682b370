package com.evlerio.reader.domain.store;

import org.json.JSONArray;

/**
 * A store sale event: its window (seconds, server clock), the server and client clocks when it was
 * read, and its price strategy.
 */
public class DkStoreSpecialEventInfo {
    public String mEventName = "";
    public long mStartTime = 0;
    public long mEndTime = 0;
    public long mServerTime = 0;
    public long mClientTime = 0;
    public JSONArray mStrategy = new JSONArray();

    public DkStoreSpecialEventInfo() {
    }
}
