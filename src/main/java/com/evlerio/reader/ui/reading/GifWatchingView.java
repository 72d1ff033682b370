/*
 * Plays a GIF inside the watching view, timing frames on the main thread and drawing bitmaps
 * rendered by GifFrameLoader. After the first layout it requests frame 0 and starts showNextFrame,
 * which advances mFrameIndex, requests that frame, invalidates FrameView and reposts itself after
 * that frame's duration. FrameView draws whichever READY frame of this image matches the bounds
 * and hands the previously drawn frame back to the pool. Detaching stops the loop, removes the
 * reading listener and drops this image's frames from the loader.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.GifImage;
import com.evlerio.reader.domain.document.PageAnchor;

public class GifWatchingView extends DocImageWatchingView implements ReadingListener {
    private final FrameView mFrameView;
    private final Runnable mPlayRunnable;
    private final Rect mViewBounds;
    private final GifImage mGifImage;
    /**
     * Set during each FrameView measure and returned as the fit-to-screen scale.
     */
    private float mBasicScale;
    private int mFrameIndex = 0;
    private final ReadingFeature mReadingFeature;
    private boolean mRunning = true;
    /**
     * Set by runWhenActived and cleared by runAfterCollapsed; while set, playback continues even
     * during a touch on the reading view.
     */
    private boolean mIsActivied = false;
    /**
     * Mirrors reading mode flag 128. It is read at construction and refreshed on every mode
     * change.
     */
    private boolean mInGifMode = true;

    public GifWatchingView(Context context, GifImage gifImage, Rect viewBounds) {
        super(context);
        this.mGifImage = gifImage;
        this.mPlayRunnable = new Runnable() {
            public void run() {
                GifWatchingView.this.showNextFrame();
            }
        };
        this.mViewBounds = viewBounds;
        this.mReadingFeature = ManagedContext.of(this.getContext()).queryFeature(ReadingFeature.class);
        this.mInGifMode = this.mReadingFeature.checkReadingModeFlags(128);
        UiUtils.runAfterLayout(this, new Runnable() {
            public void run() {
                GifFrameLoader.get().acquireLoadFrame(GifWatchingView.this.mGifImage, 0, GifWatchingView.this.mViewBounds.width(), GifWatchingView.this.mViewBounds.height());
                // Frame 0 is requested first. The loop then advances right away if playback is
                // allowed, so the first step requests frame 1.
                GifWatchingView.this.mPlayRunnable.run();
            }
        });
        this.mFrameView = new FrameView(this.getContext());
        this.setContentView(this.mFrameView, null);
        this.mReadingFeature.addReadingListener(this);
    }

    public float clacFitScreenScale() {
        return this.mBasicScale;
    }

    public void runWhenActived() {
        super.runWhenActived();
        this.mIsActivied = true;
    }

    public void runAfterCollapsed() {
        super.runAfterCollapsed();
        this.mIsActivied = false;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops rescheduling: a callback already posted still runs once but does nothing.
        this.mRunning = false;
        this.mReadingFeature.removeReadingListener(this);
        GifFrameLoader.get().removeFrame(this.mGifImage);
    }

    public void onCurrentPageChanged(ReadingFeature feature, PageAnchor oldAnchor, PageAnchor newAnchor) {
    }

    public void onReadingModeChanged(ReadingFeature feature, int oldMode, int newMode) {
        this.mInGifMode = feature.checkReadingModeFlags(128);
    }

    private boolean isCurrentPage() {
        // Walks up to the nearest DocPageView ancestor and compares it with the current page by
        // identity. The result is false when there is no such ancestor.
        for(ViewParent parent = this.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DocPageView) {
                return this.mReadingFeature.getCurrentPage() == (DocPageView)parent;
            }
        }

        return false;
    }

    private void showNextFrame() {
        if (this.mRunning) {
            // Frames advance only when every condition holds. The reposting below still happens,
            // so playback resumes once the conditions are met again.
            if (this.mInGifMode && this.isCurrentPage() && !this.mReadingFeature.isVisibleLocked()
                    && (!this.mReadingFeature.isReadingViewTouching() || this.mIsActivied)) {
                ++this.mFrameIndex;
                // Wraps to the start: with 3 frames, index 2 steps to 3 and is reset to 0.
                if (this.mFrameIndex >= this.mGifImage.getFrameCount()) {
                    this.mFrameIndex = 0;
                }

                GifFrameLoader.get().acquireLoadFrame(this.mGifImage, this.mFrameIndex, this.mViewBounds.width(), this.mViewBounds.height());
                this.mFrameView.invalidate();
            }

            if (this.mGifImage.isActive()) {
                // The delay is the new frame's duration, floored at 20 ms, so a reported 0 or 10
                // ms still waits 20 ms. Reposting ends once the image is inactive.
                MainThread.runLater(this.mPlayRunnable, Math.max(this.mGifImage.getFrameDuration(this.mFrameIndex), 20));
            }

        }
    }

    private class FrameView extends FrameLayout {
        GifFrameLoader.Frame mOldFrame = null;

        private FrameView(Context context) {
            super(context);
            this.setWillNotDraw(false);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            GifFrameLoader.Frame frame = GifFrameLoader.get().findFrame(GifWatchingView.this.mGifImage, GifWatchingView.this.mFrameIndex, GifWatchingView.this.mViewBounds.width(), GifWatchingView.this.mViewBounds.height());
            if (frame != null) {
                // Marked SHOW so the Loader does not re-render it and acquireLoadFrame does not
                // reuse it while it is on screen.
                frame.mStatus = GifFrameLoader.FrameStatus.SHOW;
                canvas.drawBitmap(frame.mBitmap, (Rect)null, new Rect(0, 0, this.getWidth(), this.getHeight()), null);
                // Hand the previously shown frame back to the loader for the next index
                if (this.mOldFrame != frame && this.mOldFrame != null) {
                    // The old frame is given the index after the drawn one, wrapping: with 4
                    // frames, drawing index 3 gives it 0. It then becomes DIRTY so the next
                    // same-size request can take its bitmap.
                    int nextIndex = frame.mIndex + 1;
                    if (nextIndex >= GifWatchingView.this.mGifImage.getFrameCount()) {
                        nextIndex = 0;
                    }

                    this.mOldFrame.mIndex = nextIndex;
                    this.mOldFrame.mStatus = GifFrameLoader.FrameStatus.DIRTY;
                }

                this.mOldFrame = frame;
            } else if (this.mOldFrame != null && this.mOldFrame.mStatus == GifFrameLoader.FrameStatus.SHOW) {
                canvas.drawBitmap(this.mOldFrame.mBitmap, (Rect)null, new Rect(0, 0, this.getWidth(), this.getHeight()), null);
            }

        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int width = GifWatchingView.this.mViewBounds.width();
            int height = GifWatchingView.this.mViewBounds.height();
            // The scale is the smaller of the two ratios: 1080x1920 available for 540x480 bounds
            // gives min(2.0, 4.0) = 2.0. The measured size is always the bounds themselves,
            // whatever the spec.
            GifWatchingView.this.mBasicScale = Math.min((float) widthSize / (float) width, (float) heightSize / (float) height);
            this.setMeasuredDimension(width, height);
        }
    }
}
