/*
 * Manifest item for a chapter that can report whether it has no content.
 */
package com.evlerio.reader.domain.document.epub;

public interface EpubChapterItem extends EpubManifestItem {
    boolean isEmpty();
}
