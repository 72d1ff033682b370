package com.evlerio.reader.domain.tts;

/**
 * Told of the progress of one piece of text being read aloud.
 */
public interface SpeakingListener {
    void onSpeakingStart(String utteranceId);

    void onSpeakingEnd(String utteranceId);

    void onSpeakingPaused(String text);

    void onSpeakingCancel(String utteranceId);

    void onSpeakingError(int errorCode, String utteranceId);
}
