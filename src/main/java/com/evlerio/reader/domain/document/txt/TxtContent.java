/*
 * Text document content whose subclasses must supply a DktBook object.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.kernel.txtlib.DktBook;
import com.evlerio.reader.domain.document.DocContent;

abstract class TxtContent implements DocContent {
    public abstract DktBook getDktBook();
}
