package com.evlerio.reader.domain.micloud;

import java.util.Collection;

/**
 * The local copy of a cloud directory tree: items by path, the items under a directory, and the
 * storage quota.
 */
public interface IMiCloudDirectoryStructPersistent {
    MiCloudItemInfo queryItem(String path);

    /**
     * The items directly under the directory at path.
     */
    Collection<MiCloudItemInfo> queryItems(String path);

    void saveItem(MiCloudItemInfo itemInfo);

    /**
     * Makes the items directly under path exactly these.
     */
    void replaceWithItems(String path, Collection<MiCloudItemInfo> items);

    /**
     * Removes the item at path and everything under it.
     */
    void removeItems(String path);

    void removeItems(Collection<MiCloudItemInfo> items);

    MiCloudQuota queryStorageQuota();

    void updateStorageQuota(MiCloudQuota quota);
}
