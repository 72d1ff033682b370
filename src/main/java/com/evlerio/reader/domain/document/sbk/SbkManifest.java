/*
 * Chapter listing of a book. compare against another manifest reports equal, manifest changed or
 * content changed as one of three codes.
 */
package com.evlerio.reader.domain.document.sbk;

public interface SbkManifest {
    int COMPARE_EQUAL = 0;
    int COMPARE_MANIFEST_CHANGED = 1;
    int COMPARE_CONTENT_CHANGED = 2;

    public int compare(SbkManifest other);
    public int getChapterCount();
    public SbkChapterItem getChapterItem(int chapterIndex);
}
