package com.evlerio.reader.domain.micloud;

public class DeleteFilesTaskItem extends MiCloudFileSystemTaskItem {
}
