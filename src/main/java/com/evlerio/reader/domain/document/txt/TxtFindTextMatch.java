/*
 * A text search match that also records the byte offset of its snippet in the file.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.FindTextMatch;

public class TxtFindTextMatch extends FindTextMatch {
    public int mSnippetByteOffsetInFile;
}
