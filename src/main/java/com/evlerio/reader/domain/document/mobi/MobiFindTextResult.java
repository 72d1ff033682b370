/*
 * Abstract MOBI text search result that is also a Runnable, created from the search keyword.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.FindTextResult;

public abstract class MobiFindTextResult extends FindTextResult implements Runnable
{
    public MobiFindTextResult(String keyword)
    {
        super(keyword);
    }
}
