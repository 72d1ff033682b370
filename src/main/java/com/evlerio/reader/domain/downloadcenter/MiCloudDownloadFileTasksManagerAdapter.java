package com.evlerio.reader.domain.downloadcenter;

public class MiCloudDownloadFileTasksManagerAdapter {
}
