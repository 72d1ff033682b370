/*
 * Chapter-level queries added on top of ReadingFeature: chapter count, ids and names by index,
 * mapping pages and anchors to chapter indices, page-pulling state and errors, chapter downloads
 * and an auto-pay check.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.SinglePageDrawable;

public interface ChapterFeature extends ReadingFeature {
    public void downloadChapters();

    public boolean supportsChapterDownload();

    public String getChapterId(long chapterIndex);

    public String getChapterName(long chapterIndex);

    public long getChapterCount();

    public long getChapterIndex(SinglePageDrawable page);

    public long[] getChapterIndices(PageAnchor pageAnchor);

    public boolean checkPagePulling(SinglePageDrawable page);

    public PullFileResult checkPagePullingError(SinglePageDrawable page);

    boolean canAutoPay(long chapterIndex);
}
