/*
 * Abstract indexed sequence of comic frames, with a lookup of the first frame that matches a point
 * anchor.
 */
package com.evlerio.reader.domain.document;

public abstract class ComicThread {
    public abstract int getFrameCount();

    public abstract ComicFrame getFrame(int frameIndex);

    public abstract int findFirstFrame(PointAnchor anchor);

    protected ComicThread() {
    }
}
