/*
 * Contract for an audio proxy: start and stop it, add audio texts, and get its URL prefix.
 */
package com.evlerio.reader.domain.audio;

import com.evlerio.reader.domain.document.AudioText;

public interface AudioHttpProxy {

    void onStart();

    void onStop();

    void addAudioText(AudioText[] audioTexts, long durationMillis);

    String getPrefix();

}
