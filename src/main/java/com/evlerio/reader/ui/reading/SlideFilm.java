/*
 * A sequence of slide frames, read by index and counted by getFrameCount.
 */
package com.evlerio.reader.ui.reading;

public abstract class SlideFilm {
    public abstract SlideFrame getFrame(int index);

    public abstract int getFrameCount();
}
