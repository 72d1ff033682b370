/*
 * Abstract table of contents whose subclasses provide the top-level entries, lookup of an entry by
 * anchor, and entry removal. Shared helpers navigate the entry tree by content index. They find
 * the top-level ancestor of a found entry, the next or previous valid entry relative to a given
 * one, and the deepest entry at or before a char anchor. Invalid entries are skipped in each of
 * these searches.
 */
package com.evlerio.reader.domain.document;

import android.os.Looper;

public abstract class ContentTable {
    protected ContentTable() {
    }

    public abstract String getTitle();

    public abstract void setTitle(String title);

    public abstract int getTopLevelEntryCount();

    public abstract ContentEntry[] getTopLevelEntries();

    public abstract ContentEntry findEntry(Anchor a);

    public abstract void removeEntry(ContentEntry e);

    /**
     * Returns null when no entry matches. Otherwise it uses the entry's top-level index to pick
     * from getTopLevelEntries.
     */
    public ContentEntry findTopLevelEntry(Anchor a) {
        ContentEntry entry = findEntry(a);
        if (entry == null) {
            return null;
        }
        int topLevelIndex = entry.getTopLevelIndex();
        ContentEntry[] topLevelEntries = getTopLevelEntries();
        return topLevelEntries[topLevelIndex];
    }

    public ContentEntry findNextEntry(ContentEntry entry) {
        if (entry == null) {
            return null;
        }

        return doFindNextEntry(getTopLevelEntries(), entry);
    }

    public ContentEntry findPrevEntry(ContentEntry entry) {
        if (entry == null) {
            return null;
        }
        return doFindPrevEntry(getTopLevelEntries(), entry);
    }

    /**
     * Walks siblings from last to first and searches each valid sibling's children before testing
     * the sibling itself. It returns the first entry whose content index is lower than the given
     * entry's. For example, with siblings at indexes 1 and 4, where 4 has a child at 6, and a
     * given index of 5: the child 6 is not lower, then 4 is, so the result is 4.
     */
    protected ContentEntry doFindPrevEntry(ContentEntry[] parentEntries, ContentEntry entry) {
        ContentEntry prevEntry = null;
        for (int i = parentEntries.length - 1; i >= 0; --i) {
            if (!parentEntries[i].isValid()) {
                continue;
            }

            if (parentEntries[i].getChildCount() > 0) {
                prevEntry = doFindPrevEntry(parentEntries[i].getChildEntries(), entry);
            }

            if (prevEntry != null) {
                return prevEntry;
            }

            if (parentEntries[i].getContentIndex() < entry.getContentIndex()) {
                prevEntry = parentEntries[i];
            }

            if (prevEntry != null) {
                return prevEntry;
            }
        }

        return null;
    }

    /**
     * Walks siblings from first to last, testing each sibling before its children. It returns the
     * first entry whose content index is greater than the given entry's. For example, with sibling
     * 1 holding child 2, then sibling 4, and a given index of 1: sibling 1 is not greater, but
     * child 2 is, so the result is 2.
     */
    protected ContentEntry doFindNextEntry(ContentEntry[] parentEntries, ContentEntry entry) {
        ContentEntry nextEntry = null;
        for (int i = 0; i < parentEntries.length; ++i) {
            if (!parentEntries[i].isValid()) {
                continue;
            }

            if (parentEntries[i].getContentIndex() > entry.getContentIndex()) {
                nextEntry = parentEntries[i];
            }

            if (nextEntry != null) {
                return nextEntry;
            }

            if (parentEntries[i].getChildCount() > 0) {
                nextEntry = doFindNextEntry(parentEntries[i].getChildEntries(), entry);
            }

            if (nextEntry != null) {
                return nextEntry;
            }
        }

        return null;
    }

    /**
     * Keeps the last valid sibling that is not after the anchor and stops at the first sibling
     * that is, so siblings are expected in document order. It then descends into the kept
     * sibling's children and keeps the parent when no child qualifies.
     */
    protected ContentEntry doFindEntry(ContentEntry[] parentEntries, CharAnchor a) {
        ContentEntry conEntry = null;
        for (int i = 0; i < parentEntries.length; i++) {
            if (!parentEntries[i].isValid()) {
                continue;
            }

            if (isEntryAfter(parentEntries[i], a)) { // Current entry is after the
                // anchor
                break;
            }
            conEntry = parentEntries[i];
        }

        if (conEntry != null) {
            if (conEntry.getChildEntries().length > 0) {
                ContentEntry conEntry_sub = doFindEntry(conEntry.getChildEntries(), a);
                if (conEntry_sub != null) {
                    conEntry = conEntry_sub;
                }
            }
        }

        return conEntry;
    }

    protected abstract boolean isEntryAfter(ContentEntry entry, CharAnchor a);

    /**
     * True only when called on the main looper's thread.
     */
    protected boolean checkAccess() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
