package com.evlerio.common.permission;

/**
 * Told how a permission request ended.
 */
public interface PermissionRequestResult {
    void onSuccess();

    void onFail();
}
