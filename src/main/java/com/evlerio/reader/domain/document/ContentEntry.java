/*
 * Abstract table-of-contents node whose subclasses supply the title, anchors, indexes, depth and
 * children. The shared code adds a subtree membership test and a flat pre-order list of all
 * descendants, built lazily and cached.
 */
package com.evlerio.reader.domain.document;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

public abstract class ContentEntry {
    /**
     * Filled on the first descendant query and never rebuilt, so any children that change
     * afterwards are not reflected.
     */
    private ContentEntry[] mDescendantEntries = null;

    protected ContentEntry() {
    }

    public abstract boolean isValid();

    public abstract String getTitle();

    public abstract PageAnchor getPageAnchor();

    public abstract int getContentIndex();

    public abstract PointAnchor getContentAnchor();

    public abstract int getTopLevelIndex();

    public abstract int getDepth();

    public abstract int getChildCount();

    public abstract ContentEntry[] getChildEntries();

    public int getDescendantCount() {
        loadDescendants();
        return mDescendantEntries.length;
    }

    public ContentEntry[] getDescendantEntries() {
        loadDescendants();
        return mDescendantEntries;
    }

    /**
     * Depth-first search over this subtree, including this entry itself, comparing entries by
     * reference.
     */
    public boolean contains(ContentEntry entry) {
        if (entry == this) {
            return true;
        }

        ContentEntry[] childEntries = getChildEntries();
        for (ContentEntry ce : childEntries) {
            if (ce.contains(entry)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Produces pre-order by inserting each entry's children right after it, so the iterator visits
     * them next. For example, with children A and B, where A has children A1 and A2: after reading
     * A, the loop inserts A2 and steps back, then inserts A1 and steps back, which gives A, A1,
     * A2, B.
     */
    private void loadDescendants() {
        if (mDescendantEntries != null) {
            return;
        }

        LinkedList<ContentEntry> descendantList = new LinkedList<ContentEntry>();
        descendantList.addAll(Arrays.asList(getChildEntries()));
        ListIterator<ContentEntry> iter = descendantList.listIterator();
        while (iter.hasNext()) {
            ContentEntry childEntry = iter.next();

            // Because we must add child items to descendants, which might invalidate
            // iterator, we'll only add children in reverse order, with "previous" being
            // called after all "add" operations.
            ContentEntry[] childChildEntries = childEntry.getChildEntries();
            for (int i = childChildEntries.length - 1; i >= 0; i--) {
                iter.add(childChildEntries[i]);
                iter.previous();
            }
        }

        mDescendantEntries = descendantList
                .toArray(new ContentEntry[0]);
    }
}
