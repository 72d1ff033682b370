package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.RangeAnchor;

import org.json.JSONObject;

/**
 * The position of one character, ordered by chapter index, then para index, then atom index.
 */
public class SbkCharAnchor extends CharAnchor {
    private final long mChapterIndex;
    private final long mParaIndex;
    private final long mAtomIndex;

    protected SbkCharAnchor(long chapterIndex, long paraIndex, long atomIndex) {
        mChapterIndex = chapterIndex;
        mParaIndex = paraIndex;
        mAtomIndex = atomIndex;
    }

    public long getChapterIndex() {
        return mChapterIndex;
    }

    public long getParaIndex() {
        return mParaIndex;
    }

    public long getAtomIndex() {
        return mAtomIndex;
    }

    /**
     * Returns null, after printing the exception, when the text is not valid JSON.
     */
    public static SbkCharAnchor valueOf(String data) {
        try {
            return valueOf(new JSONObject(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static SbkCharAnchor valueOf(JSONObject jsonObject) {
        try {
            long chapterIndex = jsonObject.optLong("chapter_index", 0);
            long paraIndex = jsonObject.optLong("para_index", 0);
            long atomIndex = jsonObject.optLong("atom_index", 0);
            return new SbkCharAnchor(chapterIndex, paraIndex, atomIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("chapter_index", mChapterIndex);
            jo.put("para_index", mParaIndex);
            jo.put("atom_index", mAtomIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    private int compareTo(SbkCharAnchor other) {
        if (mChapterIndex != other.mChapterIndex) {
            return mChapterIndex < other.mChapterIndex ? -1 : 1;
        }
        if (mParaIndex != other.mParaIndex) {
            return mParaIndex < other.mParaIndex ? -1 : 1;
        }
        if (mAtomIndex != other.mAtomIndex) {
            return mAtomIndex < other.mAtomIndex ? -1 : 1;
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
        return compareTo((SbkCharAnchor) another) < 0;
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
        return compareTo((SbkCharAnchor) another) > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SbkCharAnchor)) {
            return false;
        }
        SbkCharAnchor other = (SbkCharAnchor) o;
        return mChapterIndex == other.mChapterIndex && mParaIndex == other.mParaIndex && mAtomIndex == other.mAtomIndex;
    }

    @Override
    public int hashCode() {
        return (int) (mChapterIndex * 31 + mParaIndex * 31 + mAtomIndex);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
