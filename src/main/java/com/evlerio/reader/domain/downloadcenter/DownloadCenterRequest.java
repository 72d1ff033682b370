/*
 * Holds public fields for one download: title, source and target URIs, MD5, extra info, headers
 * and a start flag.
 */
package com.evlerio.reader.domain.downloadcenter;

import java.util.HashMap;
import java.util.Map;

public class DownloadCenterRequest {
	public String mTitle = null;
	public String mSourceUri = null;
	public String mTargetUri = null;
	public String mMd5 = null;
	public DownloadInfo mDownloadInfo = null;
	public boolean mStartDownload = true;
	/**
	 * Created as an empty map, so callers can add headers directly.
	 */
	public Map<String, String> mRequestHeaders = new HashMap<String, String>();
}
