/*
 * A text range between two PDF char anchors, with union and intersection of ranges. Instances
 * always report valid and not weak, and both wait methods return true immediately.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.TextAnchor;

public class PdfTextAnchor extends TextAnchor {
    private final PdfCharAnchor mStartAnchor;
    private final PdfCharAnchor mEndAnchor;

    protected PdfTextAnchor() {
        // The default range starts and ends at char anchor 0, 0, 0.
        this(new PdfCharAnchor(0, 0, 0), new PdfCharAnchor(0, 0, 0));
    }

    protected PdfTextAnchor(PdfCharAnchor startAnchor, PdfCharAnchor endAnchor) {
        mStartAnchor = startAnchor;
        mEndAnchor = endAnchor;
    }

    /**
     * The result takes the earlier start and the later end, so it also spans any gap. Ranges 2..5
     * and 4..9 give 2..9, and disjoint ranges 1..2 and 5..6 give 1..6. An empty side yields the
     * other range as the same object.
     */
    protected static PdfTextAnchor union(PdfTextAnchor first, PdfTextAnchor second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }

        return new PdfTextAnchor(first.getStartAnchor().isBefore(second.getStartAnchor())
                ? first.getStartAnchor() : second.getStartAnchor(),
                first.getEndAnchor().isAfter(second.getEndAnchor())
                        ? first.getEndAnchor() : second.getEndAnchor());
    }

    protected static PdfTextAnchor intersect(PdfTextAnchor first, PdfTextAnchor second) {
        // If either side is empty, the empty side is returned. Ranges that
        // don't overlap give a start after the end.
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() ? first : second;
        }

        // The result takes the later start and the earlier end: ranges 2..5 and 4..9 give 4..5.
        final PdfCharAnchor startAnchor = first.getStartAnchor().isBefore(second.getStartAnchor())
                ? second.getStartAnchor() : first.getStartAnchor();
        final PdfCharAnchor endAnchor = first.getEndAnchor().isBefore(second.getEndAnchor())
                ? first.getEndAnchor() : second.getEndAnchor();

        return new PdfTextAnchor(startAnchor, endAnchor);
    }

    @Override
    public PdfCharAnchor getStartAnchor() {
        return mStartAnchor;
    }

    @Override
    public PdfCharAnchor getEndAnchor() {
        return mEndAnchor;
    }

    @Override
    public TextAnchor union(TextAnchor o) {
        // The argument is cast, so a TextAnchor of another kind throws ClassCastException;
        // intersect does the same.
        return union(this, (PdfTextAnchor)o);
    }

    @Override
    public TextAnchor intersect(TextAnchor o) {
        return intersect(this, (PdfTextAnchor)o);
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
    public boolean waitForStrong(long timeoutInMillis) {
        return true;
    }
}
