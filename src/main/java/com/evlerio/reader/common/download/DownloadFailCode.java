package com.evlerio.reader.common.download;

/**
 * Why a download task failed; NONE while it has not failed.
 */
public enum DownloadFailCode {
    NONE,
    NETWORK_ERROR,
    NO_WIFI,
    STORAGE_ERROR,
    BAD_SIZE,
    BAD_MD5,
    SERVER_ERROR,
    UNKNOWN
}
