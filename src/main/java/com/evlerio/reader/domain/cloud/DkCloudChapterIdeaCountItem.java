/*
 * Holds idea counts for one chapter in two maps: one keyed by paragraph index within the chapter
 * and one keyed by character anchor. getPageIdeaCount sums the anchor counts that fall inside a
 * page, and getChapterTotalCount adds up both maps. The maps are the caller's objects, stored
 * without copying, and the put methods write into them directly. Equality compares both maps.
 */
package com.evlerio.reader.domain.cloud;

import android.util.LongSparseArray;

import com.evlerio.reader.domain.document.epub.EpubCharAnchor;

import java.util.LinkedHashMap;

public class DkCloudChapterIdeaCountItem {
    private final LongSparseArray<Integer> mParaIdeaCounts;

    private final LinkedHashMap<EpubCharAnchor, Integer> mPageIdeaCounts;

    public DkCloudChapterIdeaCountItem(LongSparseArray<Integer> paraIdeaCounts,
            LinkedHashMap<EpubCharAnchor, Integer> pageIdeaCounts) {
        mParaIdeaCounts = paraIdeaCounts;
        mPageIdeaCounts = pageIdeaCounts;
    }

    public int getParaIdeaCount(long indexInChapter) {
        // A paragraph with no entry counts as 0.
        return mParaIdeaCounts.get(indexInChapter, 0);
    }

    public int getPageIdeaCount(EpubCharAnchor pageStart, EpubCharAnchor pageEnd) {
        int count = 0;
        for (EpubCharAnchor clickAnchor : mPageIdeaCounts.keySet()) {
            // Any error while comparing or unboxing skips that anchor instead of failing the whole
            // sum.
            try {
                // The page range excludes its start and includes its end: an anchor equal to
                // pageStart is skipped, one equal to pageEnd is counted.
                if (clickAnchor.isBeforeOrEqual(pageStart) || clickAnchor.isAfter(pageEnd)) {
                    continue;
                }
                count += mPageIdeaCounts.get(clickAnchor);
            } catch (Throwable t) {
            }
        }
        return count;
    }

    public int getChapterTotalCount() {
        int count = 0;
        for (int i = 0; i < mParaIdeaCounts.size(); i++) {
            count += mParaIdeaCounts.valueAt(i);
        }

        for (EpubCharAnchor clickAnchor : mPageIdeaCounts.keySet()) {
            count += mPageIdeaCounts.get(clickAnchor);
        }

        return count;
    }

    public void putParaIdeaCount(long key, int count) {
        mParaIdeaCounts.put(key, count);
    }

    public void putPageIdeaCount(EpubCharAnchor clickAnchor, int count) {
        mPageIdeaCounts.put(clickAnchor, count);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DkCloudChapterIdeaCountItem)) {
            return false;
        }

        DkCloudChapterIdeaCountItem ideaCount = (DkCloudChapterIdeaCountItem) obj;
        return isParaCountsEquals(ideaCount) && isPageCountsEquals(ideaCount);
    }

    public boolean isPageCountsEquals(DkCloudChapterIdeaCountItem ideaCount) {
        return ideaCount.mPageIdeaCounts.equals(mPageIdeaCounts);
    }

    public boolean isParaCountsEquals(DkCloudChapterIdeaCountItem ideaCount) {
        // Matching sizes let a loop over the other item's keys alone prove both key sets are the
        // same.
        if (ideaCount.mParaIdeaCounts.size() != mParaIdeaCounts.size()) {
            return false;
        }

        for (int i = 0; i < ideaCount.mParaIdeaCounts.size(); i++) {
            // -1 is the default returned when this item lacks the key.
            int count = mParaIdeaCounts.get(ideaCount.mParaIdeaCounts.keyAt(i), -1);
            if (count == -1) {
                return false;
            }
            if (count != ideaCount.mParaIdeaCounts.valueAt(i)) {
                return false;
            }
        }
        return true;
    }
}
