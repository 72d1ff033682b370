package com.evlerio.reader.domain.audio;

/**
 * Why the audio book player stopped with an error: the source took too long, the player failed inside, the
 * format can't be played, the data ran out while buffering, or something else.
 */
public enum AbkPlayerError {
    TIME_OUT,
    INTERNAL,
    UNSUPPORTED,
    BUFFERING,
    UNKNOWN
}
