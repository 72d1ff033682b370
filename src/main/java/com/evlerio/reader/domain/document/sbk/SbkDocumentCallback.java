/*
 * Callback contract for the host. One method can replace or adjust the open parameters. The other
 * two save and restore pagination results as a two-dimensional long array, keyed by fuid and
 * layout params.
 */
package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.DocumentCallback;

public interface SbkDocumentCallback extends DocumentCallback {
	public SbkOpenParams queryOpenParams(SbkDocument sbkDoc, SbkOpenParams openParams);

	public void savePaginationResult(SbkDocument sbkDoc, String fuid, SbkLayoutParams pageParams, long[][] result);
	public long[][] restorePaginationResult(SbkDocument sbkDoc, String fuid, SbkLayoutParams pageParams);
}
