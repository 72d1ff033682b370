package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFileInfo;

/**
 * An object on a page (an image, a footnote, a media clip): its type, box, transform and data.
 */
public class DkeHitTestInfo {
    public static class Matrix {
        public double mM11 = 1;
        public double mM12 = 0;
        public double mM21 = 0;
        public double mM22 = 1;
        public double mDx = 0;
        public double mDy = 0;
    }

    public static class MediaSource {
        public String mUrl = "";
        public int mMimeType = 0;
        public com.evlerio.kernel.DkStream mStream = null;
    }

    public static class MediaInfo {
        public String mTitle = "";
        public MediaSource[] mMediaSources = new MediaSource[0];
        public DkFileInfo[] mPosterData = new DkFileInfo[0];
    }

    public int mObjType = 0;
    public DkBox mBoundingBox = new DkBox();
    public DkBox mClipBox = new DkBox();
    public Matrix mPageMatrix = new Matrix();
    public String mSrcImagePath = "";
    public int mSrcImageWidth = 0;
    public int mSrcImageHeight = 0;
    public String mMainTitle = "";
    public String mSubTitle = "";
    public String mAltText = "";
    public DkeFlexPage mAltPage = null;
    public MediaInfo mMediaInfo = new MediaInfo();
}
