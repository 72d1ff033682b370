package com.evlerio.reader.domain.document.txt;

/**
 * A table-of-contents entry of a text file as stored: its title and its byte offset in the file.
 */
public class TxtContentEntryData {
    public String mTitle = "";
    public int mContentOffset = 0;
}
