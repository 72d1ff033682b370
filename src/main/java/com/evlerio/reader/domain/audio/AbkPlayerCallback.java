/*
 * Callbacks through which the player reports status, buffering, progress, chapter changes, errors
 * and purchase failures, and asks for a Wi-Fi alert dialog.
 */
package com.evlerio.reader.domain.audio;

public interface AbkPlayerCallback {
    void onPlayerStatusChanged(PlayerStatus status);

    void onBuffering(int percent);

    void onProgress(int totalTime);

    void onIndexedChanged(int index);

    void showWifiAlertDialog(Runnable runnable);

    void onPlayerError(AbkPlayerError error);

    void onPurchaseStateError(AbkPlayRequest failedRequest);
}
