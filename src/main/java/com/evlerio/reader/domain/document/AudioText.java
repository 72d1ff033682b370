/*
 * Abstract audio clip tied to text. It exposes a uri or an embedded stream, the text anchor it
 * belongs to, and start and end times.
 */
package com.evlerio.reader.domain.document;

public abstract class AudioText {
    protected AudioText()
    {
    }

    public abstract String getAudioUri();

    public abstract EmbeddedStream getAudioStream();

    public abstract TextAnchor getTextAnchor();

    public abstract float getStartTime();

    public abstract float getEndTime();
}
