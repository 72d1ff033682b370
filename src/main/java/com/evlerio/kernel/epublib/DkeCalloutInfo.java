package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkPos;

/**
 * One callout of an image: the point it marks, where its caption sits, the image scale and the caption size.
 */
public class DkeCalloutInfo {
    public DkPos mTarget = new DkPos();
    public DkPos mPosition = new DkPos();
    public float mImageScale = 1.0f;
    public float mWidth = 0;
    public float mMaxHeight = 0;
}
