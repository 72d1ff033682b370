/*
 * Declares a pair of calls that show or hide a given DocImageView.
 */
package com.evlerio.reader.ui.reading;

public interface ImageBrowser {
    void hideImage(DocImageView docImageView);

    void showImage(DocImageView docImageView);
}
