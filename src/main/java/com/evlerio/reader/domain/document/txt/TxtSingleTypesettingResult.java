/*
 * Single-page typesetting result that also carries a byte offset and length, both -1 until set.
 */
package com.evlerio.reader.domain.document.txt;

class TxtSingleTypesettingResult extends TxtTypesettingResult {
    public long mByteOffset = -1;
    public long mByteLength = -1;
}
