// Stand-in for the native layout kernel: DkeMultiCallout, an image with numbered callouts.
package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;

/**
 * An image with callouts; each callout has a place, a title and a caption.
 */
public class DkeMultiCallout {
    private final DkeHitTestInfo mBaseImage;
    private final DkeCalloutInfo[] mCallouts;
    private final String[] mTitles;
    private final String[] mCaptions;
    private final DkBox mNavigationBox;

    public DkeMultiCallout(DkeHitTestInfo baseImage, DkeCalloutInfo[] callouts, String[] titles, String[] captions, DkBox navigationBox) {
        mBaseImage = baseImage;
        mCallouts = callouts;
        mTitles = titles;
        mCaptions = captions;
        mNavigationBox = navigationBox;
    }

    public DkeHitTestInfo getBaseImageInfo() {
        return mBaseImage;
    }

    public int getCalloutCount() {
        return mCallouts.length;
    }

    public DkeCalloutInfo getCalloutInfo(int index) {
        return mCallouts[index];
    }

    public DkeFlexPage getCalloutTitle(int index) {
        return new DkeFlexPage(mTitles[index]);
    }

    public DkeFlexPage getCalloutCaption(int index) {
        return new DkeFlexPage(mCaptions[index]);
    }

    public DkBox getNavigationBox() {
        return mNavigationBox;
    }

    public void recycle() {
    }
}
