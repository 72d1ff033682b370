/*
 * Font variant of DownloadInfo that adds a font name, read from and written to the "font_name"
 * JSON key and returned as the title.
 */
package com.evlerio.reader.domain.downloadcenter;

import org.json.JSONObject;

public class FontDownloadInfo extends DownloadInfo {
	
	public String mFontName = "";
	
	public FontDownloadInfo () {
		// Do nothing.
	}
	
	public FontDownloadInfo(JSONObject object) {
		super(object);
		mFontName = object.optString("font_name");
	}
	
	/**
	 * Returns null unless download_type names FONT; a missing key or unknown type throws and is
	 * caught, also giving null.
	 */
	public static FontDownloadInfo valueOf(JSONObject object) {
		try {
			DownloadType downloadType = DownloadType.valueOf(object.getString("download_type"));
			if(downloadType != DownloadType.FONT) {
				return null;
			}

			return new FontDownloadInfo(object);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public DownloadType getDownloadType() {
		return DownloadType.FONT;
	}

	@Override
	public String getTitle() {
		return mFontName;
	}
	
	@Override
	protected void fillJsonObject(JSONObject object) {
		super.fillJsonObject(object);
		try {
			object.put("font_name", mFontName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
