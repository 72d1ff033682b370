package com.evlerio.reader.common.download;

public class DownloadManager {
    public static DownloadManager get() { return null; }
}
