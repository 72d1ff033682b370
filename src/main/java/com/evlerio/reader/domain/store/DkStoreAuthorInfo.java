/*
 * Plain holder for an author's id, name and introduction text.
 */
package com.evlerio.reader.domain.store;

public class DkStoreAuthorInfo {
	public String	mAuthorId;
	public String	mAuthorName;
	public String	mIntro;

	public DkStoreAuthorInfo() {
	}
}
