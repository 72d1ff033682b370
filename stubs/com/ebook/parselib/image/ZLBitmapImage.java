// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.image;

import android.graphics.Bitmap;

import com.ebook.parselib.core.image.ZLImage;

public class ZLBitmapImage implements ZLImage {
    private final Bitmap myBitmap;

    public ZLBitmapImage(Bitmap bitmap) {
        myBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return myBitmap;
    }

    @Override
    public String getURI() {
        return "bitmap";
    }
}
