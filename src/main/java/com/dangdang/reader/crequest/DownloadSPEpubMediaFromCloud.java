/*
 * Describes a resumable media download that uses either a supplied cloud URL or a service URL
 * built from the media id. Callers feed the total size and progress back through the setters. The
 * total size bounds the resume offset and drives the percentage, and any change to it sets a
 * status-changed flag.
 */
package com.dangdang.reader.crequest;

import android.text.TextUtils;

import com.dangdang.reader.global.DangdangConfig;
import com.dangdang.zframework.network.download.DownloadManagerFactory;
import com.dangdang.zframework.network.download.IDownload;

import java.io.File;

public class DownloadSPEpubMediaFromCloud extends IDownload.GetDownload {
	private File mLocalFile;
	private String pId;
	private DownloadManagerFactory.DownloadModule mModule;
	private long mTotalSize;
	private String mUrl;
	private long mProgress;
	private String mCloudUrl;
	private int isFull;
	private boolean mStatusChange = false;
	private String errMsg;

	public DownloadSPEpubMediaFromCloud(DownloadManagerFactory.DownloadModule module, String pId, String path, int isFull, String cloudUrl) {
		this.mModule = module;
		this.pId = pId;
		this.isFull = isFull;
		mLocalFile = new File(path);
		// A null or empty cloudUrl selects the built URL and leaves mCloudUrl null, which
		// addPublicParams checks.
		if (TextUtils.isEmpty(cloudUrl)) {
			createUrl(pId);
		} else {
			mCloudUrl = cloudUrl;
			mUrl = cloudUrl;
		}
	}

	@Override
	public long getStartPosition() {
		long startPosition = mLocalFile.exists() && mLocalFile.isFile() ? mLocalFile.length() : 0l;
		// A local file longer than the known total restarts from 0: 500 bytes on disk gives 0 with
		// a total of 400, and 500 with a total of 1000. Because mTotalSize starts at 0, any
		// non-empty file restarts until setTotalSize is called.
		return startPosition <= mTotalSize ? startPosition : 0l;
	}

	@Override
	public long getTotalSize() {
		return mTotalSize;
	}

	@Override
	public File getLoaclFile() {
		return mLocalFile;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	public boolean isStatusChanged() {
		return mStatusChange;
	}

	public void setTotalSize(long totalSize) {
		if (mTotalSize != totalSize) {
			mStatusChange = true;
		}
		mTotalSize = totalSize;
	}

	public void setProgress(long progress) {
		this.mProgress = progress;
	}

	public long getProgress() {
		return mProgress;
	}

	public int getProgressPercent() {
		// Float division, then truncation: 250 of 1000 bytes gives 25.
		return (int) (getProgress() * 100.0F / getTotalSize());
	}

	private void createUrl(String pId) {
		StringBuilder url = new StringBuilder(DangdangConfig.SERVER_MEDIA_API2_URL);
		url.append("action=downloadMediaWhole");
		url.append("&mediaId=");
		url.append(pId);
		url.append("&isFull=");
		// The int isFull is appended as is, and no deviceType is added.
		url.append(isFull);
		mUrl = url.toString();
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	@Override
	public DownloadManagerFactory.DownloadModule getDownloadModule() {
		return mModule;
	}

    @Override
    public boolean addPublicParams() {
        // Public parameters are added only to the built service URL.
        return TextUtils.isEmpty(mCloudUrl);
    }
}
