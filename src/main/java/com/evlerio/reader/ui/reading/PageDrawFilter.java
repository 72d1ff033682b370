/*
 * Records page-element selections: a bit flag for preformatted text icons, plus lists of
 * active-picture and gallery indices, each queried through its contains method.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.DrawFilter;

import java.util.LinkedList;

public class PageDrawFilter extends DrawFilter {
    private static final int FILTER_PREFORMATTED_TEXT_ICONS = 0x01;

    /**
     * The lists keep duplicates. contains scans linearly and matches boxed Integers by equals.
     */
    private final LinkedList<Integer> mActivePicIndexList = new LinkedList<Integer>();

    private final LinkedList<Integer> mGalleryIndexList = new LinkedList<Integer>();

    private int mFlags;

    public PageDrawFilter() {
        mFlags = 0;
    }

    public void addPreformattedTextIcons() {
        mFlags |= FILTER_PREFORMATTED_TEXT_ICONS;
    }

    public void addActivePicture(int index) {
        mActivePicIndexList.add(index);
    }

    public void addGallery(int index) {
        mGalleryIndexList.add(index);
    }

    public boolean containsActivePicture(int pictureIndex) {
        return mActivePicIndexList.contains(pictureIndex);
    }

    public boolean containsGallery(int galleryIndex) {
        return mGalleryIndexList.contains(galleryIndex);
    }

    public boolean containsPreformattedTextIcons() {
        // True only when this bit is set. Any other bits in mFlags are ignored.
        return ((mFlags & FILTER_PREFORMATTED_TEXT_ICONS) == FILTER_PREFORMATTED_TEXT_ICONS);
    }

}
