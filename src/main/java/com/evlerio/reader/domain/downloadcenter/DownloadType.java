package com.evlerio.reader.domain.downloadcenter;

public enum DownloadType {
}
