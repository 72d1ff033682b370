package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.TextAnchor;

/**
 * A run of text between two character anchors; always strong.
 */
public class TxtTextAnchor extends TextAnchor {
    private final TxtCharAnchor mStartAnchor;
    private final TxtCharAnchor mEndAnchor;

    protected TxtTextAnchor() {
        this(new TxtCharAnchor(0), new TxtCharAnchor(0));
    }

    protected TxtTextAnchor(TxtCharAnchor startAnchor, TxtCharAnchor endAnchor) {
        mStartAnchor = startAnchor;
        mEndAnchor = endAnchor;
    }

    /**
     * An empty side gives the other side; otherwise the earlier start and the later end.
     */
    protected static TxtTextAnchor union(TxtTextAnchor first, TxtTextAnchor second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        return new TxtTextAnchor(first.getStartAnchor().isBefore(second.getStartAnchor())
                ? first.getStartAnchor() : second.getStartAnchor(),
                first.getEndAnchor().isAfter(second.getEndAnchor())
                        ? first.getEndAnchor() : second.getEndAnchor());
    }

    /**
     * An empty side gives that empty side; otherwise the later start and the earlier end.
     */
    protected static TxtTextAnchor intersect(TxtTextAnchor first, TxtTextAnchor second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() ? first : second;
        }
        TxtCharAnchor start = first.getStartAnchor().isBefore(second.getStartAnchor())
                ? second.getStartAnchor() : first.getStartAnchor();
        TxtCharAnchor end = first.getEndAnchor().isBefore(second.getEndAnchor())
                ? first.getEndAnchor() : second.getEndAnchor();
        return new TxtTextAnchor(start, end);
    }

    @Override
    public TxtCharAnchor getStartAnchor() {
        return mStartAnchor;
    }

    @Override
    public TxtCharAnchor getEndAnchor() {
        return mEndAnchor;
    }

    @Override
    public TextAnchor union(TextAnchor o) {
        return union(this, (TxtTextAnchor) o);
    }

    @Override
    public TextAnchor intersect(TextAnchor o) {
        return intersect(this, (TxtTextAnchor) o);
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
