/*
 * Base for EPUB document content that adds clamping and range checks for chapter indices on top of
 * the abstract chapter count.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.DocContent;

abstract class EpubContent implements DocContent {
    /**
     * Clamps the index into [0, count-1]. With 5 chapters, 7 becomes 4 and -2 becomes 0. With 0
     * chapters the upper bound is -1, and max then yields 0.
     */
    public long limitChapterIndex(long chapterIndex) {
        return Math.max(0, Math.min(chapterIndex, getChapterCount() - 1));
    }

    /**
     * True only when clamping leaves the index unchanged; with 0 chapters, index 0 still passes.
     */
    public boolean checkChapterIndex(long chapterIndex) {
        return limitChapterIndex(chapterIndex) == chapterIndex;
    }

    public abstract long getChapterCount();
    public abstract AudioText[] getAudioTexts(long chapterIndex);
    public abstract DkeBook getDkeBook();
    public abstract String[] getDkeManifest();
}
