package com.evlerio.reader.domain.document.epub;

/**
 * A table-of-contents entry as stored for a chapter list: chapter index and title.
 */
public class EpubContentEntryData {
    public long mChapterIndex = 0;
    public String mTitle = "";
}
