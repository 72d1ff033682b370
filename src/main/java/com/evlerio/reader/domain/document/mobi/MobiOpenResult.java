/*
 * Result holder with one public field, a DkmBook.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.kernel.mobilib.DkmBook;

public class MobiOpenResult
{
    public DkmBook dkmBook;
}
