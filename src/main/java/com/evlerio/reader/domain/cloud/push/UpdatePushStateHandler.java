/*
 * Callback for a push-state update: enabled flag on success, status on error.
 */
package com.evlerio.reader.domain.cloud.push;

public interface UpdatePushStateHandler {
    void onUpdatePushStateOk(boolean enabled);

    void onUpdatePushStateError(String status);
}
