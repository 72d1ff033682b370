/*
 * Adds nothing to DocumentListener; it only gives MOBI documents their own listener type.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.DocumentListener;

public interface MobiDocumentListener extends DocumentListener
{
}
