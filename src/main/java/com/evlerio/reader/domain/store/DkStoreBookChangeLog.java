/*
 * Plain record of one book revision, its updated value and log text.
 */
package com.evlerio.reader.domain.store;

public class DkStoreBookChangeLog {
	public String mRevision = null;
	public String mUpdated = null;
	public String mLog = null;

	public DkStoreBookChangeLog() {
	}
}
