/*
 * Looks up the download link for one serial chapter by its id.
 */
package com.evlerio.reader.domain.bookshelf;

public interface SerialLinkFetcher {
    SerialChapterLink getLinkWithChapterId(String chapterId);
}
