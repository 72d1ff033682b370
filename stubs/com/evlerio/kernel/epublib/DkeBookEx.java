// Stand-in for the native layout kernel: DkeBookEx, the EPUB book of the reader's own books, served in Java.
package com.evlerio.kernel.epublib;

/**
 * A book opened from a file (with or without rights) or from separate chapter files.
 */
public class DkeBookEx extends DkeBook {
    public DkeBookEx(String bookPath, String extra, Callback callback, byte[][] certs) {
        super(bookPath, extra, callback, certs);
    }

    public DkeBookEx(String bookPath, String[] proxyInfoList, String s1, String s2, String tempPath, boolean encrypted) {
        super(bookPath, proxyInfoList, s1, s2, tempPath, encrypted);
    }
}
