/*
 * One manifest entry, exposed as id, path, name and hash strings.
 */
package com.evlerio.reader.domain.document.epub;

public interface EpubManifestItem {
    public String getItemId();
    public String getItemPath();
    public String getItemName();
    public String getItemSha1();
}
