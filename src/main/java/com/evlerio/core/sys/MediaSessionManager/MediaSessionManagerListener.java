/*
 * Playback commands that the media session layer forwards to the player.
 */
package com.evlerio.core.sys.MediaSessionManager;

public interface MediaSessionManagerListener {
    void onPlay();

    void onPause();

    void onSkipToNext();

    void onSkipToPrevious();
}
