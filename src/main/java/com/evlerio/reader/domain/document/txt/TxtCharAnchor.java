package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.RangeAnchor;

import org.json.JSONObject;

/**
 * The position of one character, ordered by byteoffset.
 */
public class TxtCharAnchor extends CharAnchor {
    private final long mByteOffset;

    protected TxtCharAnchor(long byteOffset) {
        mByteOffset = byteOffset;
    }

    public long getByteOffset() {
        return mByteOffset;
    }

    /**
     * Returns null, after printing the exception, when the text is not valid JSON.
     */
    public static TxtCharAnchor valueOf(String data) {
        try {
            return valueOf(new JSONObject(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static TxtCharAnchor valueOf(JSONObject jsonObject) {
        try {
            long byteOffset = jsonObject.optLong("byte_offset", 0);
            return new TxtCharAnchor(byteOffset);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("byte_offset", mByteOffset);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    private int compareTo(TxtCharAnchor other) {
        if (mByteOffset != other.mByteOffset) {
            return mByteOffset < other.mByteOffset ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean getIsValid() {
        return true;
    }

    @Override
    public boolean getIsWeak() {
        return false;
    }

    @Override
    public boolean getIsPermanent() {
        return true;
    }

    @Override
    public boolean waitForStrong() {
        return true;
    }

    @Override
    public boolean waitForStrong(long maxWaitTime) {
        return true;
    }

    /**
     * A range is compared by its start: the point is before the range when it is before its start.
     */
    @Override
    public boolean isBefore(Anchor another) {
        if (another instanceof RangeAnchor) {
            Anchor start = ((RangeAnchor) another).getStartAnchor();
            return start != null && isBefore(start);
        }
        return compareTo((TxtCharAnchor) another) < 0;
    }

    /**
     * A range is compared by its end: the point is after the range when it is at or after its end.
     */
    @Override
    public boolean isAfter(Anchor another) {
        if (another instanceof RangeAnchor) {
            Anchor end = ((RangeAnchor) another).getEndAnchor();
            return end != null && !isBefore(end);
        }
        return compareTo((TxtCharAnchor) another) > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TxtCharAnchor)) {
            return false;
        }
        TxtCharAnchor other = (TxtCharAnchor) o;
        return mByteOffset == other.mByteOffset;
    }

    @Override
    public int hashCode() {
        return (int) (mByteOffset);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
