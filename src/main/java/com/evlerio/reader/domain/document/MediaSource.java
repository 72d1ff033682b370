/*
 * A plain holder for one media source: its media type, a stream, a URI and the stream length.
 */
package com.evlerio.reader.domain.document;

import java.io.InputStream;

public class MediaSource {

    public String mMediaType = "";
    public InputStream mStream = null;
    public String mUri = "";
    public int mStreamLength = 0;
}
