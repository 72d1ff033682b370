/*
 * Result of typesetting one page. It adds the chapter, the page index within that chapter and
 * before/after flags, which start at -1 and false.
 */
package com.evlerio.reader.domain.document.epub;

class EpubSingleTypesettingResult extends EpubTypesettingResult {
    public long mChapterIndex = -1;
    public long mChapterPageIndex = -1;
    public boolean mIsBeforeFirstPage = false;
    public boolean mIsAfterLastPage = false;
}
