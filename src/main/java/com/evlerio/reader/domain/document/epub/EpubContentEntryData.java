package com.evlerio.reader.domain.document.epub;

/**
 * A table-of-contents entry as stored for a chapter list: chapter index and title.
 */
public class EpubContentEntryData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public long mChapterIndex = 0;
    public String mTitle = "";
}
