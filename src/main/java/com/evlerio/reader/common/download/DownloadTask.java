package com.evlerio.reader.common.download;

public abstract class DownloadTask {
}
