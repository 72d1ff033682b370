package com.evlerio.reader.domain.downloadcenter;

public class DownloadCenter {
    public static DownloadCenter get() { return null; }
}
