/*
 * Adds the int field mSnippetByteOffsetInFile to the generic text match.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.FindTextMatch;

public class MobiFindTextMatch extends FindTextMatch
{
    public int mSnippetByteOffsetInFile;
}
