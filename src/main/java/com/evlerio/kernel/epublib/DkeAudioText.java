package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkFlowPosition;

/**
 * A run of text read aloud by a clip of an audio file: its range, the audio and the clip's times.
 */
public class DkeAudioText {
    public DkFlowPosition mStartPos = new DkFlowPosition();
    public DkFlowPosition mEndPos = new DkFlowPosition();
    public String mAudioUrl = "";
    public long mStartTime = 0;
    public long mEndTime = 0;
}
