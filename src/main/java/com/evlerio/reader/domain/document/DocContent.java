/*
 * Interface for a document's content: acquire and release reference counting, open parameters, the
 * backing file and its byte count, the comic thread, and the table of contents.
 */
package com.evlerio.reader.domain.document;

import java.io.File;

public interface DocContent {
    void acquireRef();

    void releaseRef();

    DocOpenParams getOpenParams();

    File getContentFile();

    long getContentBytes();

    ComicThread getComicThread();

    ContentTable getContentTable();
}
