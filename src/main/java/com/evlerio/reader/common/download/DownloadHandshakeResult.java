/*
 * Plain holder of what a download handshake found; each field starts unset, with -1 as the
 * starting length.
 */
package com.evlerio.reader.common.download;

class DownloadHandshakeResult {
	public long mDownloadLength = -1;
	public boolean mSupportsMultiblocked = false;
	public String mContentType = null;
	public String mAnotherLocation = null;
	public String mRedirectLocation = null;
	public String mPermanentRedirectLocation = null;
	public String mSuggestedTargetName = null;
}
