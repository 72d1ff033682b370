/*
 * Shared pool of bitmaps holding rendered GIF frames, used by views on the UI side and by one
 * background Loader thread. acquireLoadFrame marks a free DIRTY bitmap of the requested size, or
 * adds a new one, then releases a semaphore permit. The Loader wakes for each permit and renders
 * every MARKED frame of an active image into its bitmap, turning it READY. Drawing code picks
 * READY frames through findFrame and sets their status. removeFrame recycles bitmaps and stops the
 * Loader once the pool is empty. All list access inside this class takes the instance lock.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.document.GifImage;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class GifFrameLoader {
    private static GifFrameLoader mSingleton;
    /**
     * Fair semaphore with zero initial permits: the Loader blocks until a request or a removal
     * releases one, and each permit allows one render pass.
     */
    private final Semaphore mLoaderSemaphore = new Semaphore(0, true);
    /**
     * New frames go to the front, so the reuse scan and findFrame meet them first.
     */
    private final LinkedList<Frame> mListFrames = new LinkedList();
    private boolean mLoaderRunning = false;
    private Loader mLoader;

    public static GifFrameLoader get() {
        if (mSingleton == null) {
            mSingleton = new GifFrameLoader();
        }

        return mSingleton;
    }

    public void acquireLoadFrame(GifImage image, int index, int width, int height) {
        synchronized(this) {
            Frame target = null;

            // Reuse a dirty frame of the same size if there is one
            for(int i = 0; i < this.mListFrames.size(); ++i) {
                Frame frame = this.mListFrames.get(i);
                // The width and height must match exactly because a bitmap's size is fixed; a
                // frame of another size is never reused.
                if (frame.mStatus == GifFrameLoader.FrameStatus.DIRTY && frame.mBitmap.getWidth() == width && frame.mBitmap.getHeight() == height) {
                    target = frame;
                    frame.mIndex = index;
                    frame.mGifImage = image;
                    frame.mStatus = GifFrameLoader.FrameStatus.MARKED;
                    break;
                }
            }

            if (target == null) {
                target = new Frame();
                target.mIndex = index;
                target.mGifImage = image;
                // ARGB_8888 keeps an alpha channel, so the Loader can clear reused bitmaps to
                // transparent.
                target.mBitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                target.mStatus = GifFrameLoader.FrameStatus.MARKED;
                this.mListFrames.addFirst(target);
            }

            // A new Loader replaces the field, so an older thread still alive fails its mLoader ==
            // this check and exits.
            if (!this.mLoaderRunning) {
                this.mLoaderRunning = true;
                this.mLoader = new GifFrameLoader.Loader();
                this.mLoader.start();
            }

            // One permit per request. A pass renders every MARKED frame, so extra permits only
            // cause passes that find nothing to do.
            this.mLoaderSemaphore.release();
        }
    }

    public void removeFrame(GifImage image) {
        synchronized(this) {
            LinkedList removed = new LinkedList();

            Frame frame;
            for(int i = 0; i < this.mListFrames.size(); ++i) {
                frame = this.mListFrames.get(i);
                // Frames of any image that is no longer active are swept out too, not just those
                // of the given image.
                if (frame.mGifImage == image || !frame.mGifImage.isActive()) {
                    frame.mStatus = GifFrameLoader.FrameStatus.DELETE;
                    frame.mBitmap.recycle();
                    removed.add(frame);
                }
            }

            this.mListFrames.removeAll(removed);
            // With the pool empty, the flag is cleared and a permit released so a Loader blocked
            // in acquire wakes, finishes one pass over the empty list and leaves its loop.
            if (this.mListFrames.size() == 0) {
                this.mLoaderRunning = false;
                this.mLoaderSemaphore.release();
            }

        }
    }

    public Frame findFrame(GifImage image, int index, int width, int height) {
        synchronized(this) {
            for(int i = 0; i < this.mListFrames.size(); ++i) {
                Frame frame = this.mListFrames.get(i);
                // Matches on status, image and size, returning the first READY frame that fits in
                // list order. The index is not matched: GifWatchingView draws whichever frame of its
                // image is ready, and a READY frame that is never drawn would never be reused.
                if (frame.mStatus == GifFrameLoader.FrameStatus.READY && frame.mGifImage == image && frame.mBitmap.getWidth() == width && frame.mBitmap.getHeight() == height) {
                    return frame;
                }
            }

            return null;
        }
    }

    /**
     * Lifecycle: DIRTY (free to reuse) to MARKED (waiting to render) to READY (rendered) to SHOW
     * (on screen), then back to DIRTY when replaced; DELETE marks a recycled bitmap.
     */
    static enum FrameStatus {
        DIRTY,
        MARKED,
        READY,
        SHOW,
        DELETE;

        private FrameStatus() {
        }
    }

    public class Frame {
        GifImage mGifImage;
        int mIndex;
        Bitmap mBitmap;
        FrameStatus mStatus = FrameStatus.DIRTY;

        public Frame() {
        }
    }

    private class Loader extends Thread {
        private Loader() {
        }

        public void run() {
            while(GifFrameLoader.this.mLoaderRunning && GifFrameLoader.this.mLoader == this) {
                GifFrameLoader.this.mLoaderSemaphore.acquireUninterruptibly();
                synchronized(GifFrameLoader.this) {
                    for(int i = 0; i< mListFrames.size(); ++i) {
                        Frame frame = mListFrames.get(i);
                        // Frames of inactive images are skipped and stay MARKED until removeFrame
                        // drops them.
                        if (frame.mStatus == GifFrameLoader.FrameStatus.MARKED && frame.mGifImage.isActive()) {
                            // Cleared first because a reused bitmap still holds the pixels of its
                            // previous frame. Rendering happens under the lock, so UI calls into
                            // the pool wait meanwhile.
                            frame.mBitmap.eraseColor(Color.TRANSPARENT);
                            frame.mGifImage.rendFrame(frame.mIndex, frame.mBitmap);
                            frame.mStatus = FrameStatus.READY;
                        }
                    }
                }
            }
        }
    }
}
