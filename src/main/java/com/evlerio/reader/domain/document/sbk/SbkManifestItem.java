package com.evlerio.reader.domain.document.sbk;

/**
 * Common identity of manifest entries: an id, a name and a SHA-1 string.
 */
public interface SbkManifestItem {
    public String getItemId();
    public String getItemName();
    public String getItemSha1();
}
