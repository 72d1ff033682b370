package com.evlerio.reader.domain.document.pdf;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.pdflib.DkpBook;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.RangeAnchor;

import org.json.JSONObject;

/**
 * The position of one character, ordered by fixed index, then node index, then atom index.
 */
public class PdfCharAnchor extends CharAnchor {
    private final long mFixedIndex;
    private final long mNodeIndex;
    private final long mAtomIndex;

    protected PdfCharAnchor(long fixedIndex, long nodeIndex, long atomIndex) {
        mFixedIndex = fixedIndex;
        mNodeIndex = nodeIndex;
        mAtomIndex = atomIndex;
    }

    public long getFixedIndex() {
        return mFixedIndex;
    }

    public long getNodeIndex() {
        return mNodeIndex;
    }

    public long getAtomIndex() {
        return mAtomIndex;
    }

    /**
     * Returns null, after printing the exception, when the text is not valid JSON.
     */
    public static PdfCharAnchor valueOf(String data) {
        try {
            return valueOf(new JSONObject(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PdfCharAnchor valueOf(JSONObject jsonObject) {
        try {
            long fixedIndex = jsonObject.optLong("fixed_index", 0);
            long nodeIndex = jsonObject.optLong("node_index", 0);
            long atomIndex = jsonObject.optLong("atom_index", 0);
            return new PdfCharAnchor(fixedIndex, nodeIndex, atomIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("fixed_index", mFixedIndex);
            jo.put("node_index", mNodeIndex);
            jo.put("atom_index", mAtomIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    private int compareTo(PdfCharAnchor other) {
        if (mFixedIndex != other.mFixedIndex) {
            return mFixedIndex < other.mFixedIndex ? -1 : 1;
        }
        if (mNodeIndex != other.mNodeIndex) {
            return mNodeIndex < other.mNodeIndex ? -1 : 1;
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
        return compareTo((PdfCharAnchor) another) < 0;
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
        return compareTo((PdfCharAnchor) another) > 0;
    }

    /**
     * The kernel counts pages from 1, the anchor from 0.
     */
    public DkFlowPosition getDkFlowPosition(DkpBook book) {
        return new DkFlowPosition(mFixedIndex + 1, mNodeIndex, mAtomIndex);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PdfCharAnchor)) {
            return false;
        }
        PdfCharAnchor other = (PdfCharAnchor) o;
        return mFixedIndex == other.mFixedIndex && mNodeIndex == other.mNodeIndex && mAtomIndex == other.mAtomIndex;
    }

    @Override
    public int hashCode() {
        return (int) (mFixedIndex * 31 + mNodeIndex * 31 + mAtomIndex);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
