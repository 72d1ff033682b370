/*
 * PDF-specific type for the shared document open parameters, adding no members.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.reader.domain.document.DocOpenParams;

public class PdfOpenParams extends DocOpenParams {
}
