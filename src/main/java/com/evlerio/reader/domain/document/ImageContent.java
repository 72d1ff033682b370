/*
 * Abstract description of an image: a main title and a subtitle, plus the source image's path,
 * width and height.
 */
package com.evlerio.reader.domain.document;

public abstract class ImageContent {

    public abstract String getMainTitle();

    public abstract String getSubTitle();

    public abstract String getSourceImagePath();

    public abstract int getSourceImageWidth();

    public abstract int getSourceImageHeight();
}
