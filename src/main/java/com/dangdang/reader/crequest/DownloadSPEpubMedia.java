/*
 * Describes a resumable GET download of a whole media file, built the same way as the book-media
 * download except that a full download is requested with isFull=2 instead of 1.
 */
package com.dangdang.reader.crequest;

import com.dangdang.reader.global.DangdangConfig;
import com.dangdang.zframework.network.download.DownloadManagerFactory;
import com.dangdang.zframework.network.download.IDownload;

import java.io.File;

public class DownloadSPEpubMedia extends IDownload.GetDownload {
	private File mLocalFile;
	private String pId;
	private DownloadManagerFactory.DownloadModule module;
	private long totalSize;
	private boolean isFull;

	public DownloadSPEpubMedia(DownloadManagerFactory.DownloadModule module, String pId, String path, boolean isFull) {
		this.module = module;
		this.pId = pId;
		mLocalFile = new File(path);
		this.isFull = isFull;
	}

	@Override
	public long getStartPosition() {
		// The resume offset is the length of the existing local file, or 0 when the path is
		// missing or is not a regular file; it is not compared with totalSize.
		return mLocalFile.exists() && mLocalFile.isFile() ? mLocalFile.length() : 0l;
	}

	@Override
	public long getTotalSize() {
		return totalSize;
	}

	@Override
	public File getLoaclFile() {
		return mLocalFile;
	}

	@Override
	public DownloadManagerFactory.DownloadModule getDownloadModule() {
		return module;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	@Override
	public String getUrl() {
		StringBuilder url = new StringBuilder(DangdangConfig.SERVER_MEDIA_API2_URL);
		url.append("action=downloadMediaWhole");
		url.append("&mediaId=");
		url.append(pId);
		url.append("&isFull=");
		// A full download sends isFull=2 and any other sends 0, for example
		// ...&mediaId=42&isFull=2&deviceType=Android.
		if(isFull){
			url.append(2);
		}else{
			url.append(0);
		}
		url.append("&deviceType=");
		url.append("Android");
		return url.toString();
	}

}
