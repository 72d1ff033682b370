/*
 * PDF-specific page drawable type that adds no members of its own.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.PageDrawable;

public abstract class PdfPageDrawable extends PageDrawable {
}
