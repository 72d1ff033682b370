package com.evlerio.reader.domain.micloud;

public class DownloadFileTaskItem extends MiCloudFileSystemTaskItem {
}
