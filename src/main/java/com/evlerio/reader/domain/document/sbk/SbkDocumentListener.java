package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.DocumentListener;

/**
 * Listener type for this format; it adds nothing to DocumentListener.
 */
public interface SbkDocumentListener extends DocumentListener {
}
