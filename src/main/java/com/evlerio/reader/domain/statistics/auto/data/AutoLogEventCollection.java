/*
 * Buffers logged events in three sorted sets chosen by concrete type and writes them out as one
 * JSON object with a view array and a click array. Because the sets are TreeSets, duplicates are
 * decided by each type's compareTo rather than by equals or hashCode. clear empties all three for
 * the next batch.
 */
package com.evlerio.reader.domain.statistics.auto.data;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogEventCollection {
    private final Set<AutoLogClickEvent> mClickEventSet = new TreeSet<>();
    private final Set<AutoLogViewEvent> mViewEventSet = new TreeSet<>();
    private final Set<AutoLogViewEventWrapper> mViewWrapperSet = new TreeSet<>();

    public void addEvent(AutoLogEvent event) {
        // The wrapper test must come before the AutoLogViewEvent test because the wrapper is a
        // subclass; any other AutoLogEvent type is dropped without notice.
        if (event instanceof AutoLogClickEvent)
            mClickEventSet.add((AutoLogClickEvent) event);
        else if (event instanceof AutoLogViewEventWrapper) {
            mViewWrapperSet.add((AutoLogViewEventWrapper) event);
        } else if (event instanceof AutoLogViewEvent) {
            mViewEventSet.add((AutoLogViewEvent) event);
        }
    }

    @Override
    public String toString() {
        JSONArray viewEvents = new JSONArray();
        JSONArray clickEvents = new JSONArray();
        for (AutoLogEvent e : mClickEventSet) {
            clickEvents.put(e.toJson());
        }
        for (AutoLogEvent e : mViewEventSet) {
            viewEvents.put(e.toJson());
        }
        // Wrappers print their click's JSON but land in the view array, after all plain view
        // events.
        for (AutoLogEvent e : mViewWrapperSet) {
            viewEvents.put(e.toJson());
        }

        JSONObject stat = new JSONObject();
        try {
            // Output shape is {"ev":"al","v":[...],"c":[...]}; empty arrays are still written
            // because putOpt skips only null values.
            stat.put("ev", "al");
            stat.putOpt("v", viewEvents);
            stat.putOpt("c", clickEvents);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stat.toString();
    }

    public void clear() {
        mClickEventSet.clear();
        mViewWrapperSet.clear();
        mViewEventSet.clear();
    }
}
