package com.evlerio.reader.domain.downloadcenter;

/**
 * What a download-center task fetches.
 */
public enum DownloadType {
    BOOK,
    FONT
}
