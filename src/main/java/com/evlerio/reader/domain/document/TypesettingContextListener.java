/*
 * Callback that receives a context's previous and new page count after a change.
 */
package com.evlerio.reader.domain.document;

public interface TypesettingContextListener {
    void onPageCountChanged(final TypesettingContext context, final long oldPageCount, final long newPageCount);
}
