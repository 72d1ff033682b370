package com.evlerio.reader.domain.document;

import org.json.JSONObject;

/**
 * A range between a start point and an end point; the end is exclusive.
 */
public abstract class RangeAnchor extends Anchor {
    public abstract PointAnchor getStartAnchor();

    public abstract PointAnchor getEndAnchor();

    @Override
    public boolean getIsPermanent() {
        if (!getIsStrong()) {
            return false;
        }
        PointAnchor start = getStartAnchor();
        PointAnchor end = getEndAnchor();
        return start != null && end != null && start.getIsPermanent() && end.getIsPermanent();
    }

    public boolean isEmpty() {
        if (!waitForStrong()) {
            return true;
        }
        PointAnchor start = getStartAnchor();
        PointAnchor end = getEndAnchor();
        if (start == null || end == null) {
            return true;
        }
        return !start.isBefore(end);
    }

    @Override
    public boolean isBefore(Anchor another) {
        if (!waitForStrong() || getEndAnchor() == null) {
            return false;
        }
        if (another instanceof RangeAnchor) {
            PointAnchor otherStart = ((RangeAnchor) another).getStartAnchor();
            return otherStart != null && getEndAnchor().isBeforeOrEqual(otherStart);
        }
        return getEndAnchor().isBeforeOrEqual(another);
    }

    @Override
    public boolean isAfter(Anchor another) {
        if (!waitForStrong() || getStartAnchor() == null) {
            return false;
        }
        return getStartAnchor().isAfter(another);
    }

    /**
     * Whether the point, or the whole of the range, lies in this range.
     */
    public boolean contains(Anchor anchor) {
        if (anchor == null || !waitForStrong() || !anchor.waitForStrong()) {
            return false;
        }
        PointAnchor start = getStartAnchor();
        PointAnchor end = getEndAnchor();
        if (start == null || end == null) {
            return false;
        }
        if (anchor instanceof RangeAnchor) {
            RangeAnchor range = (RangeAnchor) anchor;
            PointAnchor otherStart = range.getStartAnchor();
            PointAnchor otherEnd = range.getEndAnchor();
            if (otherStart == null || otherEnd == null) {
                return false;
            }
            return !otherStart.isBefore(start) && !otherEnd.isAfter(end);
        }
        return !anchor.isBefore(start) && anchor.isBefore(end);
    }

    /**
     * Whether the two ranges (or this range and a point) share a position.
     */
    public boolean intersects(Anchor anchor) {
        if (anchor == null || !waitForStrong() || !anchor.waitForStrong()) {
            return false;
        }
        if (!(anchor instanceof RangeAnchor)) {
            return contains(anchor);
        }
        PointAnchor start = getStartAnchor();
        PointAnchor end = getEndAnchor();
        RangeAnchor range = (RangeAnchor) anchor;
        PointAnchor otherStart = range.getStartAnchor();
        PointAnchor otherEnd = range.getEndAnchor();
        if (start == null || end == null || otherStart == null || otherEnd == null) {
            return false;
        }
        if (isEmpty()) {
            return range.contains(start);
        }
        if (range.isEmpty()) {
            return contains(otherStart);
        }
        return otherStart.isBefore(end) && start.isBefore(otherEnd);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            PointAnchor start = getStartAnchor();
            PointAnchor end = getEndAnchor();
            if (start != null) {
                object.put("start_anchor", start.toJson());
            }
            if (end != null) {
                object.put("end_anchor", end.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
