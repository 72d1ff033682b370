/*
 * Mutable description of one download; the string fields stay null until a caller sets them.
 */
package com.evlerio.reader.common.download;

import java.util.HashMap;
import java.util.Map;

public class DownloadRequest {
	public String mTitle = null;
	public String mSourceUri = null;
	public String mTargetUri = null;
	public String mMd5 = null;
	public String mTag = null;
	public String mUserValue = null;
	/**
	 * Created empty with each request, so headers can be added without a null check.
	 */
	public Map<String, String> mRequestHeaders = new HashMap<String, String>();
}
