package com.evlerio.reader.domain.micloud;

public class CreateFileTaskItem extends MiCloudFileSystemTaskItem {
}
