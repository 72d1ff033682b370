package com.evlerio.reader.domain.audio;

/**
 * States of an audio player: IDLE (nothing loaded or stopped), PREPARING (loading), PREPARED (ready, not
 * started), PLAYING, PAUSE and COMPLETE (the track played to its end).
 */
public enum PlayerStatus {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSE,
    COMPLETE
}
