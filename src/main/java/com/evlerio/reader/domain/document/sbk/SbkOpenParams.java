package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.DocOpenParams;

/**
 * Open parameters that carry the book manifest, which is null until set.
 */
public class SbkOpenParams extends DocOpenParams {
    public SbkManifest mManifest = null;
}
