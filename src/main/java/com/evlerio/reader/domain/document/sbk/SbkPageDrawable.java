package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.PageDrawable;

/**
 * Page drawable base type for this format; it adds nothing to PageDrawable.
 */
public abstract class SbkPageDrawable extends PageDrawable {
    public SbkPageDrawable() {
    }
}
