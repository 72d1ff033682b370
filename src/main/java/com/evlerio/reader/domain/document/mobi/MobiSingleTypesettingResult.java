/*
 * Holds the outcome of typesetting one page: the page wrapped in a DkmPage, its start and end
 * positions as paragraph, element and char indices, and two boundary flags.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.kernel.mobilib.DkmPage;
import com.ebook.parselib.text.view.ZLTextPage;

class MobiSingleTypesettingResult extends MobiTypesettingResult {
    public DkmPage dkmPage = null;

    /**
     * Each index stays -1 until the typesetting fills it in.
     */
    public int mStartParaIndex = -1;
    public int mStartElementIndex = -1;
    public int mStartCharIndex = -1;

    public int mEndParaIndex = -1;
    public int mEndElementIndex = -1;
    public int mEndCharIndex = -1;

    public boolean mIsBeforeFirstPage = false;
    public boolean mIsAfterLastPage = false;

    /**
     * Each call builds a new DkmPage, replacing any earlier one rather than reusing it.
     */
    public void setPage(ZLTextPage page) {
        dkmPage = new DkmPage();
        dkmPage.setPage(page);
    }
}
