/*
 * Extends the base handshake result with ETag and last-modified strings, both null until set.
 */
package com.evlerio.reader.common.download;

class HttpDownloadHandshakeResult extends DownloadHandshakeResult {
	public String mETag = null;
	public String mLastModifiedTime = null;
}
