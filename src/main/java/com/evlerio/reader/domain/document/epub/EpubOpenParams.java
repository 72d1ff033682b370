/*
 * Base type for EPUB open parameters. openEpub opens an instance of this exact class as a plain
 * book with no certificate parts.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.DocOpenParams;

public class EpubOpenParams extends DocOpenParams {
}
