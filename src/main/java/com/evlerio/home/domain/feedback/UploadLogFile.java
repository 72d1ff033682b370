/*
 * Pairs a log path with a type name, which uploadFile uses as the subfolder name when packing
 * several logs; the one-argument constructor uses Common.
 */
package com.evlerio.home.domain.feedback;

public class UploadLogFile {
    private final String mFileUrl;
    private final String mType;

    public UploadLogFile(String fileUrl) {
        this(fileUrl, "Common");
    }

    public UploadLogFile(String fileUrl, String type) {
        mFileUrl = fileUrl;
        mType = type;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    public String getType() {
        return mType;
    }
}
