// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.image;

/** An image read from its file only when synchronize() is called. */
public abstract class ZLFileImageProxy implements ZLImage {
    private ZLImage myRealImage;
    private boolean mySynchronized;

    public boolean isSynchronized() {
        return mySynchronized;
    }

    public void synchronize() {
        myRealImage = load();
        mySynchronized = true;
    }

    public ZLImage getRealImage() {
        return myRealImage;
    }

    protected abstract ZLImage load();
}
