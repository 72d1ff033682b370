package com.evlerio.reader.domain.downloadcenter;

public class MiCloudDownloadFileTasksManagerAdapter {
    public static MiCloudDownloadFileTasksManagerAdapter get() { return null; }
}
