package com.evlerio.kernel.epublib;

/**
 * The bytes of a file of a book (the cover image).
 */
public class DKFileInfo {
    public byte[] data = new byte[0];
    public int dataLength = 0;
}
