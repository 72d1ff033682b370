/*
 * Callback for a gallery's showing picture changing, with its position and total.
 */
package com.evlerio.reader.ui.reading;

public interface GalleryShowingPicListener {
    public void onGalleryShowingPicChanged(int showingPicturePosition, int total);
}
