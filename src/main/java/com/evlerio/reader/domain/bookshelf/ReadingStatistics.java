package com.evlerio.reader.domain.bookshelf;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Reading not yet reported to the cloud: time read, characters read and the trace of where the
 * book was opened from. Stored as the JSON of toString() in the books table.
 */
public class ReadingStatistics {
    public long readMillis = 0;
    public int readChars = 0;
    public String traceId = "";
    public String abTest = "";

    public ReadingStatistics() {
    }

    public ReadingStatistics(String serialized) {
        if (TextUtils.isEmpty(serialized)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(serialized);
            readMillis = json.optLong("read_millis", 0);
            readChars = json.optInt("read_chars", 0);
            traceId = json.optString("trace_id", "");
            abTest = json.optString("ab_test", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TraceInfo getTraceInfo() {
        return new TraceInfo(traceId, abTest);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("read_millis", readMillis);
            json.put("read_chars", readChars);
            json.put("trace_id", traceId == null ? "" : traceId);
            json.put("ab_test", abTest == null ? "" : abTest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Where a reading came from, sent along with purchases and progress.
     */
    public static class TraceInfo {
        public final String mTraceId;
        public final String mAbTest;

        public TraceInfo(String traceId, String abTest) {
            mTraceId = traceId == null ? "" : traceId;
            mAbTest = abTest == null ? "" : abTest;
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(mTraceId) && TextUtils.isEmpty(mAbTest);
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("trace_id", mTraceId);
                json.put("ab_test", mAbTest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }
}
