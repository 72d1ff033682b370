/*
 * Describes a chapter as a manifest item holding an indexed list of paragraph items.
 */
package com.evlerio.reader.domain.document.sbk;

public interface SbkChapterItem extends SbkManifestItem {
    public boolean isEmpty();

    public int getParaCount();
    public SbkParaItem getParaItem(int index);
}
