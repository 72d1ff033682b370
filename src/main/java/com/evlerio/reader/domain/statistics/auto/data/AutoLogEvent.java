/*
 * Contract shared by logged click and view events: JSON output, extra-info and early-access
 * setters, and the creation time in milliseconds.
 */
package com.evlerio.reader.domain.statistics.auto.data;

import org.json.JSONObject;

public interface AutoLogEvent {
    JSONObject toJson();

    void appendExtraInfo(String extraInfo);

    boolean hasEarlyAccessInfo();

    long timestamp();

    void appendEarlyAccessInfo(String earlyAccessInfo);
}
