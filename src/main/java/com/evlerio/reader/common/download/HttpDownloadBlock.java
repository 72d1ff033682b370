package com.evlerio.reader.common.download;

public class HttpDownloadBlock extends DownloadBlock {
}
