/*
 * Package-private abstract content model that reaches chapters and paragraphs by index, or finds a
 * paragraph through a single-page anchor.
 */
package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.DocContent;

abstract class SbkContent implements DocContent {

    public abstract int getChapterCount();
    public abstract SbkChapterItem getChapterItem(long chapterIndex);
    public abstract SbkParaItem getParaItem(long chapterIndex, long paraIndex);

    public abstract SbkParaItem getParaItem(SbkSinglePageAnchor pageAnchor);
}
