/*
 * Adds EPUB queries to the serial feature: buying a chapter by index, a resource's pull state and
 * error code, and whether a page has a top chapter entry.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.epub.EpubResource;

public interface EpubFeature extends SerialFeature {

    /**
     * 购买指定章节
     *
     * @param chapterIndex 当前需要购买的章节号
     */
    public void buyCmChapter(long chapterIndex);

    public boolean isPullingResource(EpubResource resource);

    public int getPullingResourceError(EpubResource resource);

    public boolean hasTopChapterEntry(PageDrawable drawable);

}
