package com.evlerio.reader.domain.micloud;

public interface IMiCloudFileSystemTaskPersistentFactory {
}
