package com.evlerio.reader.domain.document.txt;

/**
 * A table-of-contents entry of a text file as stored: its title and its byte offset in the file.
 */
public class TxtContentEntryData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public String mTitle = "";
    public int mContentOffset = 0;
}
