package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.TextAnchor;

/**
 * A run of text between two character anchors; always strong.
 */
public class SbkTextAnchor extends TextAnchor {
    private final SbkCharAnchor mStartAnchor;
    private final SbkCharAnchor mEndAnchor;

    protected SbkTextAnchor() {
        this(new SbkCharAnchor(0, 0, 0), new SbkCharAnchor(0, 0, 0));
    }

    protected SbkTextAnchor(SbkCharAnchor startAnchor, SbkCharAnchor endAnchor) {
        mStartAnchor = startAnchor;
        mEndAnchor = endAnchor;
    }

    /**
     * An empty side gives the other side; otherwise the earlier start and the later end.
     */
    protected static SbkTextAnchor union(SbkTextAnchor first, SbkTextAnchor second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        return new SbkTextAnchor(first.getStartAnchor().isBefore(second.getStartAnchor())
                ? first.getStartAnchor() : second.getStartAnchor(),
                first.getEndAnchor().isAfter(second.getEndAnchor())
                        ? first.getEndAnchor() : second.getEndAnchor());
    }

    /**
     * An empty side gives that empty side; otherwise the later start and the earlier end.
     */
    protected static SbkTextAnchor intersect(SbkTextAnchor first, SbkTextAnchor second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() ? first : second;
        }
        SbkCharAnchor start = first.getStartAnchor().isBefore(second.getStartAnchor())
                ? second.getStartAnchor() : first.getStartAnchor();
        SbkCharAnchor end = first.getEndAnchor().isBefore(second.getEndAnchor())
                ? first.getEndAnchor() : second.getEndAnchor();
        return new SbkTextAnchor(start, end);
    }

    @Override
    public SbkCharAnchor getStartAnchor() {
        return mStartAnchor;
    }

    @Override
    public SbkCharAnchor getEndAnchor() {
        return mEndAnchor;
    }

    @Override
    public TextAnchor union(TextAnchor o) {
        return union(this, (SbkTextAnchor) o);
    }

    @Override
    public TextAnchor intersect(TextAnchor o) {
        return intersect(this, (SbkTextAnchor) o);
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
    public boolean waitForStrong() {
        return true;
    }

    @Override
    public boolean waitForStrong(long maxWaitTime) {
        return true;
    }
}
