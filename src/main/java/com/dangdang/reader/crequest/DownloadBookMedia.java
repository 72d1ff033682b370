/*
 * Describes a resumable GET download of a whole media file for the download framework. The
 * framework reads the local target file, resume offset, total size, module and URL from these
 * overrides. totalSize stays 0 until setTotalSize is called.
 */
package com.dangdang.reader.crequest;

import com.dangdang.reader.global.DangdangConfig;
import com.dangdang.zframework.network.download.DownloadManagerFactory;
import com.dangdang.zframework.network.download.IDownload;

import java.io.File;

public class DownloadBookMedia extends IDownload.GetDownload {
	private File mLocalFile;
	private String pId;
	private DownloadManagerFactory.DownloadModule module;
	private long totalSize;
	private boolean isFull;

	public DownloadBookMedia(DownloadManagerFactory.DownloadModule module, String pId, String path, boolean isFull) {
		this.module = module;
		this.pId = pId;
		mLocalFile = new File(path);
		this.isFull = isFull;
	}

	@Override
	public long getStartPosition() {
		// Resumes from the bytes already on disk: a 300-byte partial file gives a start position
		// of 300, and a missing path or a directory gives 0.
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
		// With pId "42" and isFull true, this yields the base URL followed by
		// action=downloadMediaWhole&mediaId=42&isFull=1&deviceType=Android.
		StringBuilder url = new StringBuilder(DangdangConfig.SERVER_MEDIA_API2_URL);
		url.append("action=downloadMediaWhole");
		url.append("&mediaId=");
		url.append(pId);
		url.append("&isFull=");
		if(isFull){
			url.append(1);
		}else{
			url.append(0);
		}
		url.append("&deviceType=");
		url.append("Android");
		return url.toString();
	}

}
