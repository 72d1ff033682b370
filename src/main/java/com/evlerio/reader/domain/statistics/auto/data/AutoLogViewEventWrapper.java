/*
 * Presents a click event as a view event, so it is stored with views but prints the click's JSON.
 * Serialization, extra-info and early-access calls all go to the wrapped click. The layout and
 * extra info copied into the superclass are snapshots that these overrides never update. Equality
 * goes through the click's equals, so matching wrappers return 0 before the click's compareTo is
 * reached, and their extra info is not merged.
 */
package com.evlerio.reader.domain.statistics.auto.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AutoLogViewEventWrapper extends AutoLogViewEvent {
    private AutoLogClickEvent mAutoLogClickEvent;

    /**
     * The click must be non-null, since its layout and extra info are read before it is stored.
     */
    public AutoLogViewEventWrapper(AutoLogClickEvent event) {
        super(event.layout, event.extraInfo);
        this.mAutoLogClickEvent = event;
    }

    @Override
    public JSONObject toJson() {
        return mAutoLogClickEvent.toJson();
    }

    @Override
    public String toString() {
        return "view => " + toJson().toString();
    }


    @Override
    public void appendExtraInfo(String extraInfo) {
        this.mAutoLogClickEvent.appendExtraInfo(extraInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AutoLogViewEventWrapper)) return false;
        AutoLogViewEventWrapper another = (AutoLogViewEventWrapper) o;
        if (this.mAutoLogClickEvent == null && another.mAutoLogClickEvent == null)
            return true;
        if (this.mAutoLogClickEvent == null || another.mAutoLogClickEvent == null)
            return false;
        return mAutoLogClickEvent.equals(another.mAutoLogClickEvent);
    }

    @Override
    public int compareTo(@NonNull AutoLogViewEvent another) {
        // A plain view event always compares below a wrapper; in the collection, wrappers only
        // meet other wrappers.
        if (!(another instanceof AutoLogViewEventWrapper)) {
            return 1;
        }
        AutoLogViewEventWrapper another1 = (AutoLogViewEventWrapper) another;
        if (equals(another1))
            return 0;
        if (mAutoLogClickEvent == null && another1.mAutoLogClickEvent == null)
            return 0;
        if (mAutoLogClickEvent == null)
            return -1;
        if (another1.mAutoLogClickEvent == null)
            return 1;
        // Reached only when the clicks are unequal, so the click's compareTo skips its merge
        // branch and returns a field or time ordering.
        return mAutoLogClickEvent.compareTo(another1.mAutoLogClickEvent);
    }

    @Override
    public void appendEarlyAccessInfo(String earlyAccessInfo) {
        mAutoLogClickEvent.appendEarlyAccessInfo(earlyAccessInfo);
    }

    @Override
    public boolean hasEarlyAccessInfo() {
        return mAutoLogClickEvent.hasEarlyAccessInfo();
    }
}
