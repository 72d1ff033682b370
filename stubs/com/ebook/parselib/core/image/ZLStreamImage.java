// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.core.image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** An image whose bytes are read from a stream; here the bytes are held in memory. */
public class ZLStreamImage implements ZLImage {
    private final byte[] myData;
    private final String myMimeType;

    public ZLStreamImage(String mimeType, byte[] data) {
        myMimeType = mimeType;
        myData = data == null ? new byte[0] : data;
    }

    public String getMimeType() {
        return myMimeType;
    }

    public InputStream inputStream() {
        return new ByteArrayInputStream(myData);
    }

    public byte[] getData() {
        return myData;
    }

    @Override
    public String getURI() {
        return "stream:" + myMimeType + ":" + myData.length;
    }
}
