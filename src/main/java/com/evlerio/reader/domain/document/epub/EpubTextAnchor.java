/*
 * Represents a fixed text range between two character anchors. It is always strong and valid, so
 * both waitForStrong variants return true at once. The range round-trips through JSON under the
 * keys start_anchor and end_anchor, can be combined with another range by union or intersect, and
 * can recalibrate both ends against a book.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.reader.domain.document.TextAnchor;

import org.json.JSONObject;

public class EpubTextAnchor extends TextAnchor {
    private final EpubCharAnchor mStartAnchor;
    private final EpubCharAnchor mEndAnchor;
    
    protected EpubTextAnchor() {
        // The default range has both ends at character anchor (0, 0, 0).
        this(new EpubCharAnchor(0, 0, 0), new EpubCharAnchor(0, 0, 0));
    }
    
    protected EpubTextAnchor(EpubCharAnchor startAnchor, EpubCharAnchor endAnchor) {
        mStartAnchor = startAnchor;
        mEndAnchor = endAnchor;
    }
    
    /**
     * Returns null, after printing the stack trace, when either key is missing or cannot be
     * parsed.
     */
    public static EpubTextAnchor valueOf(JSONObject object) {
        try {
            EpubCharAnchor startAnchor = EpubCharAnchor.valueOf(object.getJSONObject("start_anchor"));
            EpubCharAnchor endAnchor = EpubCharAnchor.valueOf(object.getJSONObject("end_anchor"));
            return new EpubTextAnchor(startAnchor, endAnchor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Only strong, permanent ranges are calibrated. The non-short-circuit |= makes sure both ends
     * are always calibrated, and the method reports true if either end changed.
     */
    protected boolean calibrate(DkeBook book) {
        if (!getIsStrong()) {
            return false;
        }
        if (!getIsPermanent()) {
            return false;
        }
        boolean dirty = false;
        dirty |= getStartAnchor().calibrate(book);
        dirty |= getEndAnchor().calibrate(book);
        return dirty;
    }
    
    /**
     * An empty side yields the other side unchanged. Otherwise the earlier start and the later end
     * are taken, e.g. [3,8] and [5,12] give [3,12]; on equal starts a2's start is kept.
     */
    protected static EpubTextAnchor union(EpubTextAnchor a1, EpubTextAnchor a2) {
        if (a1.isEmpty()) {
            return a2;
        } else if (a2.isEmpty()) {
            return a1;
        } else {
            EpubCharAnchor unionStart = a1.getStartAnchor().isBefore(a2.getStartAnchor()) ? a1.getStartAnchor() : a2.getStartAnchor();
            EpubCharAnchor unionEnd = a1.getEndAnchor().isAfter(a2.getEndAnchor()) ? a1.getEndAnchor() : a2.getEndAnchor();
            return new EpubTextAnchor(unionStart, unionEnd);
        }
    }
    
    /**
     * If either side is empty, an empty side is returned. Otherwise takes the later start and the
     * earlier end, e.g. [3,8] and [5,12] give [5,8].
     */
    protected static EpubTextAnchor intersect(EpubTextAnchor a1, EpubTextAnchor a2) {
        if (a1.isEmpty() || a2.isEmpty()) {
            return a1.isEmpty() ? a1 : a2;
        } else {
            EpubCharAnchor intersectStart = a1.getStartAnchor().isBefore(a2.getStartAnchor()) ? a2.getStartAnchor() : a1.getStartAnchor();
            EpubCharAnchor intersectEnd = a1.getEndAnchor().isBefore(a2.getEndAnchor()) ? a1.getEndAnchor() : a2.getEndAnchor();
            return new EpubTextAnchor(intersectStart, intersectEnd);
        }
    }
    
    @Override public EpubCharAnchor getStartAnchor() {return mStartAnchor;}
    @Override public EpubCharAnchor getEndAnchor() {return mEndAnchor;}
    
    @Override public boolean getIsValid() {return true;}
    
    @Override public boolean getIsWeak() {return false;}
    
    @Override public boolean waitForStrong() {return true;}
    @Override public boolean waitForStrong(long timeout) {return true;}
    
    /**
     * The casts throw ClassCastException if the argument is not an EpubTextAnchor.
     */
    @Override public TextAnchor union(TextAnchor anchor) {return union(this, (EpubTextAnchor)anchor);}
    @Override public EpubTextAnchor intersect(TextAnchor anchor) {return intersect(this, (EpubTextAnchor)anchor);}
    
    /**
     * If serializing fails, the partly filled object is still returned.
     */
    @Override public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("start_anchor", mStartAnchor.toJson());
            object.put("end_anchor", mEndAnchor.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
