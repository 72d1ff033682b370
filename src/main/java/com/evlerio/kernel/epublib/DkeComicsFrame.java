package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;

/**
 * A frame of a comic: the image it belongs to and its part of the image.
 */
public class DkeComicsFrame {
    private final String mImagePath;
    private final DkBox mBoundary;

    public DkeComicsFrame(String imagePath, DkBox boundary) {
        mImagePath = imagePath;
        mBoundary = boundary;
    }

    public String getComicsImagePath() {
        return mImagePath;
    }

    public DkBox getFrameBoundaryOnImage() {
        return mBoundary;
    }
}
