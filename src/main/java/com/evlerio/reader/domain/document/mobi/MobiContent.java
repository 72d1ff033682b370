/*
 * Package-private base for MOBI document content that adds a paragraph count and access to the
 * underlying DkmBook.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.kernel.mobilib.DkmBook;
import com.evlerio.reader.domain.document.DocContent;

abstract class MobiContent implements DocContent
{
    public abstract long getParaCount();

    public abstract DkmBook getDkmBook();

}
