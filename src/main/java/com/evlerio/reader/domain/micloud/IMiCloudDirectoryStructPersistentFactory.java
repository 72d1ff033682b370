package com.evlerio.reader.domain.micloud;

/**
 * Gives the local copy of one account's and namespace's cloud directory tree.
 */
public interface IMiCloudDirectoryStructPersistentFactory {
    IMiCloudDirectoryStructPersistent getPersistent(String miAccountId, String namespace);
}
