package com.evlerio.kernel;

/**
 * A file inside a book (a poster image of a media object): its path in the book and its MIME type.
 */
public class DkFileInfo {
    public String mFilePath = "";
    public String mMimeType = "";
    public byte[] mData = new byte[0];
}
