/*
 * A book's chapter list, read by count and index as getDkeManifest does, plus constants naming the
 * outcomes of comparing two manifests.
 */
package com.evlerio.reader.domain.document.epub;

public interface EpubManifest {
    public final static int COMPARE_EQUAL = 0;
    public final static int COMPARE_MANIFEST_CHANGED = 1;
    public final static int COMPARE_CONTENT_CHANGED = 2;

    public int getChapterCount();
    public EpubChapterItem getChapterItem(int idx);
    public int compare(EpubManifest manifest);
}
