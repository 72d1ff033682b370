package com.evlerio.reader.domain.tts;

/**
 * A text-to-speech engine: it reads one piece of text at a time, at a speed, with a voice.
 */
public interface TtsEngine {
    void startEngine();

    boolean isSpeaking();

    boolean startSpeaking(String text, SpeakingListener listener);

    void pauseSpeaking();

    void resumeSpeaking();

    void stopSpeaking();

    void setSpeed(float speed);

    float getSpeed();

    void setSpeaker(TtsManager.TtsSpeaker speaker);

    TtsManager.TtsSpeaker getSpeaker();
}
