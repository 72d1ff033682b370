// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The element areas of a page, in text order. */
public class ZLTextElementAreaVector {
    private final List<ZLTextElementArea> myAreas = new ArrayList<ZLTextElementArea>();

    public List<ZLTextElementArea> areas() {
        return Collections.unmodifiableList(myAreas);
    }

    public void add(ZLTextElementArea area) {
        myAreas.add(area);
    }

    public void clear() {
        myAreas.clear();
    }

    public int size() {
        return myAreas.size();
    }

    public boolean isEmpty() {
        return myAreas.isEmpty();
    }

    /** The area nearest to a point within maxDistance, or null. */
    public ZLTextElementArea nearest(int x, int y, int maxDistance) {
        ZLTextElementArea best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (ZLTextElementArea area : myAreas) {
            int d = area.distanceTo(x, y);
            if (d < bestDistance) {
                bestDistance = d;
                best = area;
                if (d == 0) {
                    break;
                }
            }
        }
        return bestDistance <= maxDistance ? best : null;
    }
}
