/*
 * Represents a text range bounded by two MobiCharAnchor endpoints and combines ranges by union and
 * intersection. An empty side is handled first, and otherwise the endpoints are picked by
 * comparing anchors.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.TextAnchor;

public class MobiTextAnchor extends TextAnchor {
    private final MobiCharAnchor mStartAnchor;
    private final MobiCharAnchor mEndAnchor;

    /**
     * Both endpoints start at (0, 0, 0).
     */
    protected MobiTextAnchor() {
        this(new MobiCharAnchor(0, 0, 0), new MobiCharAnchor(0, 0, 0));
    }

    protected MobiTextAnchor(MobiCharAnchor start, MobiCharAnchor end) {
        mStartAnchor = start;
        mEndAnchor = end;
    }

    /**
     * If either side is empty, the other is returned unchanged. Otherwise the result spans from
     * the earlier start to the later end.
     */
    protected static MobiTextAnchor union(MobiTextAnchor left, MobiTextAnchor right) {
        if (left.isEmpty())
            return right;
        if (right.isEmpty())
            return left;
        // The comparisons are strict, so on equal starts or equal ends the right side's anchor is
        // kept.
        return new MobiTextAnchor(
                left.getStartAnchor().isBefore(right.getStartAnchor()) ?
                        left.getStartAnchor() : right.getStartAnchor(),
                left.getEndAnchor().isAfter(right.getEndAnchor()) ?
                        left.getEndAnchor() : right.getEndAnchor());
    }

	/**
	 * If either side is empty, the empty side is returned. Otherwise the result keeps the later of
	 * the two starts and the earlier of the two ends.
	 */
	static MobiTextAnchor intersect(MobiTextAnchor left, MobiTextAnchor right) {
		if (left.isEmpty() || right.isEmpty()) {
			return left.isEmpty() ? left : right;
		}
		// On equal starts isBefore is false, so the left start is kept; on equal ends the right
		// end is kept.
		MobiCharAnchor start = left.getStartAnchor().isBefore(right.getStartAnchor()) ? right.getStartAnchor() : left
				.getStartAnchor();
		MobiCharAnchor end = left.getEndAnchor().isBefore(right.getEndAnchor()) ? left.getEndAnchor() : right.getEndAnchor();

		return new MobiTextAnchor(start, end);
	}

    public MobiCharAnchor getStartAnchor() {
        return mStartAnchor;
    }

    public MobiCharAnchor getEndAnchor() {
        return mEndAnchor;
    }

    public TextAnchor union(final TextAnchor localizer) {
        // The cast throws ClassCastException when the other anchor is not a MobiTextAnchor.
        return union(this, (MobiTextAnchor) localizer);
    }

	public TextAnchor intersect(TextAnchor localizer) {
		return intersect(this, (MobiTextAnchor) localizer);
	}

	/**
	 * These anchors are always valid and never weak, so both waitForStrong forms return true at
	 * once, whatever the timeout.
	 */
	public boolean getIsValid() {
		return true;
	}

	public boolean getIsWeak() {
		return false;
	}

	public boolean waitForStrong() {
		return true;
	}

	public boolean waitForStrong(long timeout) {
		return true;
	}
}
