/*
 * Creates one bookshelf ad placeholder per call, or null from the ad-backed Factory.
 */
package com.evlerio.reader.domain.bookshelf;

public interface BookshelfAdPlaceholderFactory {
    public BookshelfAdPlaceHolder build();
}
