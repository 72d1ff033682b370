/*
 * Serializable record of a content entry's title and offset, defaulting to an empty title and
 * offset 0.
 */
package com.evlerio.reader.domain.document.mobi;

import java.io.Serializable;

public class MobiContentEntryData implements Serializable
{
    private static final long serialVersionUID = 1;

    public String mTitle;
    public int mContentOffset;

    public MobiContentEntryData()
    {
        mTitle = "";
        mContentOffset = 0;
    }
}
