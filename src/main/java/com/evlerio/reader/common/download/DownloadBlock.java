package com.evlerio.reader.common.download;

public class DownloadBlock {
}
