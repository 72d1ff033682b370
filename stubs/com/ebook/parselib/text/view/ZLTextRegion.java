// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.text.view;

import java.util.List;

/** A region of a page: the areas of one element range, with what it is (its soul). */
public class ZLTextRegion {
    public static abstract class Soul {
        public final int ParagraphIndex;
        public final int StartElementIndex;
        public final int EndElementIndex;

        protected Soul(int paragraphIndex, int startElementIndex, int endElementIndex) {
            ParagraphIndex = paragraphIndex;
            StartElementIndex = startElementIndex;
            EndElementIndex = endElementIndex;
        }
    }

    public interface Filter {
        boolean accepts(ZLTextRegion region);
    }

    public static final Filter AnyRegionFilter = new Filter() {
        @Override
        public boolean accepts(ZLTextRegion region) {
            return true;
        }
    };

    public static final Filter HyperlinkFilter = new Filter() {
        @Override
        public boolean accepts(ZLTextRegion region) {
            return region.getSoul() instanceof ZLTextHyperlinkRegionSoul;
        }
    };

    public static final Filter ImageRegionFilter = new Filter() {
        @Override
        public boolean accepts(ZLTextRegion region) {
            return region.getSoul() instanceof ZLTextImageRegionSoul;
        }
    };

    private final Soul mySoul;
    private final List<ZLTextElementArea> myAreas;

    ZLTextRegion(Soul soul, List<ZLTextElementArea> areas) {
        mySoul = soul;
        myAreas = areas;
    }

    public Soul getSoul() {
        return mySoul;
    }

    public List<ZLTextElementArea> getAreas() {
        return myAreas;
    }

    public int getLeft() {
        int v = Integer.MAX_VALUE;
        for (ZLTextElementArea a : myAreas) {
            v = Math.min(v, a.XStart);
        }
        return myAreas.isEmpty() ? 0 : v;
    }

    public int getRight() {
        int v = Integer.MIN_VALUE;
        for (ZLTextElementArea a : myAreas) {
            v = Math.max(v, a.XEnd);
        }
        return myAreas.isEmpty() ? 0 : v;
    }

    public int getTop() {
        int v = Integer.MAX_VALUE;
        for (ZLTextElementArea a : myAreas) {
            v = Math.min(v, a.YStart);
        }
        return myAreas.isEmpty() ? 0 : v;
    }

    public int getBottom() {
        int v = Integer.MIN_VALUE;
        for (ZLTextElementArea a : myAreas) {
            v = Math.max(v, a.YEnd);
        }
        return myAreas.isEmpty() ? 0 : v;
    }
}
