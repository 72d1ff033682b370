package com.evlerio.reader.domain.micloud;

public class SyncDirectoryStructTaskItem extends MiCloudFileSystemTaskItem {
}
