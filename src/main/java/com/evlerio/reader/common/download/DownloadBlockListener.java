/*
 * Callbacks through which a DownloadBlock reports its handshake outcome, each span of arrived data
 * and its state changes.
 */
package com.evlerio.reader.common.download;

interface DownloadBlockListener {
	void onHandshaked(DownloadBlock task, DownloadHandshakeResult result, boolean success);

	void onDataArrived(DownloadBlock task, long pos, long length);

	void onBlockStateChanged(DownloadBlock task, DownloadBlock.BlockState state);
}
