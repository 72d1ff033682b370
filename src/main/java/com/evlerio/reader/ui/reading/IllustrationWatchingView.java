/*
 * Displays one document illustration inside an expandable watching view. Three stacked image
 * layers do the work: a small picture, the original picture, and a mask that cross-fades a
 * replaced bitmap. Expanding and collapsing the outer view call show on the inner PictureView.
 * show may queue a resource download through the reading book and reloads the bitmap for the
 * current state whenever that download reports back. On expand the original is revealed by a clip
 * growing from the illustration size to the full view plus a fade, and collapse reverses both. On
 * detach, bitmaps are recycled and any pending pull is cancelled.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.epub.EpubPicture;
import com.evlerio.reader.domain.document.epub.EpubResource;

import java.util.Map;
import java.util.concurrent.Future;

public class IllustrationWatchingView extends DocImageWatchingView {
    /**
     * Field initializers run after super(context), so getContext() already returns the
     * constructor's context here.
     */
    private final ReadingFeature mReadingFeature = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class);
    private final Picture mIllustration;
    private final PictureView mContentView;

    public IllustrationWatchingView(Context context, Picture illustration) {
        super(context);
        this.mIllustration = illustration;
        this.mContentView = new PictureView(context);
        setContentView(this.mContentView, null);
    }

    /**
     * Returns the scale computed by the last measure pass, or 1.0 before any pass. While expanded
     * it is the fit (smaller) ratio; otherwise it is the fill (larger) ratio.
     */
    public float clacFitScreenScale() {
        return this.mContentView.getBasicScale();
    }

    /**
     * Expanding passes true so the original picture is loaded or revealed.
     */
    public void runWhenExpand() {
        super.runWhenExpand();
        this.mContentView.show(true);
    }

    /**
     * Collapsing passes false, which reloads the small picture and runs the shrinking clip if the
     * original is showing.
     */
    public void runWhenCollapsed() {
        super.runWhenCollapsed();
        this.mContentView.show(false);
    }

    /**
     * Layer order follows addView order: the small view at the bottom, the original above it, and
     * the mask on top for fading out a replaced bitmap.
     */
    private class PictureView extends FrameLayout {
        private final ImageView mLargeView = new ImageView(getContext());
        /**
         * Set at once when showing the original, but on collapse cleared only through
         * UiUtils.runAfterLayout. onMeasure and the bitmap callbacks read it.
         */
        private boolean mExpanded = false;
        private final ImageView mMaskView = new ImageView(getContext());
        private float mBasicScale = 1.0f;
        private Bitmap mSmallBitmap = null;
        private Bitmap mLargeBitmap = null;
        private final ImageView mSmallView = new ImageView(getContext());
        /**
         * Both validity flags are cleared by the pull callback, so the next refresh reloads even
         * when a bitmap is already held.
         */
        private boolean mSmallBitmapValid = false;
        private boolean mLargeBitmapValid = false;
        private Future<?> mPullingTask = null;
        /**
         * Reused on every frame to read the clip animation's progress without allocating.
         */
        private Transformation mDrawingTransform = new Transformation();
        /**
         * Never attached to a view: its alpha value from 0 to 1 only serves as the progress of the
         * clip size in drawChild. Non-null means the original is drawn clipped.
         */
        private AlphaAnimation mClipAnim = null;
        /**
         * Compared by identity in show so the same resource is not queued twice while its pull is
         * pending.
         */
        private EpubResource mPullingRes = null;

        public PictureView(Context context) {
            super(context);
            // All three layers cover the same area.
            addView(this.mSmallView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            addView(this.mLargeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            addView(this.mMaskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            this.mSmallView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.mLargeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.mMaskView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The mask stays invisible until a bitmap replacement puts the old bitmap on it and
            // fades it out.
            this.mMaskView.setVisibility(View.INVISIBLE);
            // Alpha is Math.round(12.75f), which is 13 out of 255.
            setBackgroundColor(Color.argb(Math.round(12.75f), 0, 0, 0));
        }

        public void show(boolean hasLargePicture) {
            // The origin resource can only be picked when this flag is false, which here means
            // expanded with a network connection.
            EpubResource pickedRes = pickResourceToPull(!(hasLargePicture && NetworkMonitor.get().isNetworkConnected()));
            // Nothing is queued when every candidate is already available, or when this exact
            // resource is being pulled. A different resource cancels the earlier task first.
            if (pickedRes != null && this.mPullingRes != pickedRes) {
                // Throws ClassCastException unless the reading book is an EpubBook.
                EpubBook book = (EpubBook) IllustrationWatchingView.this.mReadingFeature.getReadingBook();
                this.mPullingRes = pickedRes;
                if (this.mPullingTask != null) {
                    this.mPullingTask.cancel(true);
                    this.mPullingTask = null;
                }
                // The view's toString() is passed to the queue along with the resource and
                // callback. Each time the callback runs it invalidates both bitmaps and reloads
                // the one matching the current state.
                this.mPullingTask = book.pullResourceInQueue(pickedRes, toString(), new ParamRunnable<Map<EpubResource, Integer>>() {
                    public void run(Map<EpubResource, Integer> progressMap) {
                        PictureView.this.mSmallBitmapValid = false;
                        PictureView.this.mLargeBitmapValid = false;
                        // Only forgets the pending resource when it is still this one, so a newer
                        // pull started meanwhile stays tracked.
                        if (PictureView.this.mPullingRes == pickedRes) {
                            PictureView.this.mPullingRes = null;
                        }
                        if (PictureView.this.mExpanded) {
                            PictureView.this.refreshLargeView();
                        } else {
                            PictureView.this.refreshSmallView();
                        }
                    }
                });
            }
            // mExpanded turns true only after refreshLargeView returns. A bitmap callback
            // delivered later sees the expanded state and runs the reveal animation.
            if (hasLargePicture) {
                refreshLargeView();
                if (!this.mExpanded) {
                    this.mExpanded = true;
                }
            } else {
                refreshSmallView();
                if (this.mExpanded) {
                    UiUtils.runAfterLayout(this, new Runnable() {
                        public void run() {
                            PictureView.this.mExpanded = false;
                        }
                    });
                    // The clip shrinks from the full view back to the illustration
                    // size while the original fades out over the small picture, and the original
                    // is hidden when the fade ends.
                    if (this.mLargeView.getVisibility() == View.VISIBLE) {
                        this.mClipAnim = new AlphaAnimation(1.0f, 0.0f);
                        this.mClipAnim.setDuration((long) UiUtils.getScaledDuration(2));
                        this.mLargeView.invalidate();
                        // The small view is made visible again because the end of the expand fade
                        // hid it.
                        this.mSmallView.setVisibility(View.VISIBLE);
                        UiUtils.fadeView(this.mLargeView, 1.0f, 0.0f, UiUtils.getScaledDuration(2), false, new Runnable() {
                            public void run() {
                                PictureView.this.mLargeView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        }

        public float getBasicScale() {
            return this.mBasicScale;
        }

        /**
         * Example: a source of 800x600 with limits 1080x1920 gives ratios 1.35 and 3.2. The scale
         * is 1.35 when expanded (fit) and 3.2 when collapsed (fill). Only the scale depends on the
         * limits.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int limitWidth = MeasureSpec.getSize(widthMeasureSpec);
            int limitHeight = MeasureSpec.getSize(heightMeasureSpec);
            int originalWidth = IllustrationWatchingView.this.mIllustration.getImageContent().getSourceImageWidth();
            int originalHeight = IllustrationWatchingView.this.mIllustration.getImageContent().getSourceImageHeight();
            // The children and this view itself take the source image size whatever the limits.
            for (int i = 0; i < getChildCount(); i++) {
                measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
            }
            if (this.mExpanded) {
                this.mBasicScale = Math.min(((float) limitWidth) / ((float) originalWidth), ((float) limitHeight) / ((float) originalHeight));
            } else {
                this.mBasicScale = Math.max(((float) limitWidth) / ((float) originalWidth), ((float) limitHeight) / ((float) originalHeight));
            }
            setMeasuredDimension(originalWidth, originalHeight);
        }

        /**
         * Only the original's layer is clipped, and only while mClipAnim exists. Every other child
         * draws normally.
         */
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            if (child != this.mLargeView || this.mClipAnim == null) {
                return super.drawChild(canvas, child, drawingTime);
            }
            // The clip interpolates from the illustration's laid-out size to this view's size,
            // centered. Example: illustration 400x300, view 800x600, progress 0.5 gives a 600x450
            // clip with left 100 and top 75.
            int fromWidth = IllustrationWatchingView.this.mIllustration.getWidth();
            int fromHeight = IllustrationWatchingView.this.mIllustration.getHeight();
            int toWidth = getWidth();
            int toHeight = getHeight();
            // Once the animation has ended the progress stays at 1.0, so the clip covers the whole
            // view.
            float scale = 1.0f;
            if (this.mClipAnim != null && !this.mClipAnim.hasEnded()) {
                if (!this.mClipAnim.hasStarted()) {
                    // The animation clock starts at the first frame drawn rather than when the
                    // animation was created.
                    this.mClipAnim.setStartTime(drawingTime);
                }
                this.mClipAnim.getTransformation(drawingTime, this.mDrawingTransform);
                scale = this.mDrawingTransform.getAlpha();
                // Requests another frame until the animation ends, since nothing else drives
                // redraws.
                invalidate();
            }
            float scaledWidth = ((float) fromWidth) + (((float) (toWidth - fromWidth)) * scale);
            float scaledHeight = ((float) fromHeight) + (((float) (toHeight - fromHeight)) * scale);
            float left = (((float) getWidth()) - scaledWidth) / 2.0f;
            float top = (((float) getHeight()) - scaledHeight) / 2.0f;
            canvas.save();
            canvas.clipRect(left, top, left + scaledWidth, top + scaledHeight);
            boolean ret = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return ret;
        }

        /**
         * Each attach starts in the collapsed state: it loads the small picture and may queue a
         * pull for it.
         */
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            show(false);
        }

        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Each image view is cleared before its bitmap is recycled, so no view keeps drawing a
            // recycled bitmap.
            this.mLargeView.setImageBitmap(null);
            if (this.mLargeBitmap != null) {
                this.mLargeBitmap.recycle();
                this.mLargeBitmap = null;
            }
            this.mSmallView.setImageBitmap(null);
            if (this.mSmallBitmap != null) {
                this.mSmallBitmap.recycle();
                this.mSmallBitmap = null;
            }
            if (this.mPullingTask != null) {
                this.mPullingTask.cancel(true);
                this.mPullingTask = null;
            }
            // Cleared so a later attach can queue the same resource again.
            this.mPullingRes = null;
        }

        /**
         * Loads only when no small bitmap is held or the pull callback invalidated it. A null
         * bitmap from the loader is ignored.
         */
        private void refreshSmallView() {
            if (this.mSmallBitmap == null || !this.mSmallBitmapValid) {
                IllustrationWatchingView.this.mIllustration.getPictureBitmap(new ParamRunnable<Bitmap>() {
                    public void run(final Bitmap bitmap) {
                        // A missing window token means the view was detached before the bitmap
                        // arrived, so the bitmap is recycled and dropped.
                        if (PictureView.this.getWindowToken() == null) {
                            if (bitmap != null) {
                                bitmap.recycle();
                                return;
                            }
                            return;
                        }
                        if (bitmap != null) {
                            final Bitmap oldBitmap = PictureView.this.mSmallBitmap;
                            PictureView.this.mSmallBitmap = bitmap;
                            PictureView.this.mSmallBitmapValid = true;
                            PictureView.this.mSmallView.setImageBitmap(PictureView.this.mSmallBitmap);
                            // While the layer is hidden the old bitmap is recycled at once. While
                            // visible, the old bitmap is moved onto the mask and recycled after
                            // the mask fades out, so the swap cross-fades. A first bitmap fades
                            // the layer in.
                            if (PictureView.this.mSmallView.getVisibility() != View.VISIBLE) {
                                if (oldBitmap != null) {
                                    oldBitmap.recycle();
                                }
                            } else if (oldBitmap != null) {
                                PictureView.this.mMaskView.setImageBitmap(oldBitmap);
                                UiUtils.fadeViewOut(PictureView.this.mMaskView, new Runnable() {
                                    public void run() {
                                        PictureView.this.mMaskView.setImageBitmap(null);
                                        oldBitmap.recycle();
                                    }
                                });
                            } else {
                                UiUtils.fadeViewIn(PictureView.this.mSmallView, null);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Reloads the original when it is missing or invalidated. If it is already valid but
         * hidden, it is revealed with the growing clip and fade without reloading.
         */
        private void refreshLargeView() {
            if (this.mLargeBitmap == null || !this.mLargeBitmapValid) {
                IllustrationWatchingView.this.mIllustration.getOriginalBitmap(new ParamRunnable<Bitmap>() {
                    public void run(final Bitmap bitmap) {
                        if (PictureView.this.getWindowToken() == null) {
                            if (bitmap != null) {
                                bitmap.recycle();
                                return;
                            }
                            return;
                        }
                        if (bitmap != null) {
                            final Bitmap oldBitmap = PictureView.this.mLargeBitmap;
                            PictureView.this.mLargeBitmap = bitmap;
                            PictureView.this.mLargeBitmapValid = true;
                            PictureView.this.mLargeView.setImageBitmap(PictureView.this.mLargeBitmap);
                            // A hidden original is revealed only while expanded. When collapsed
                            // the new bitmap is just stored and the old one recycled.
                            if (PictureView.this.mLargeView.getVisibility() != View.VISIBLE) {
                                if (!PictureView.this.mExpanded) {
                                    if (oldBitmap != null) {
                                        oldBitmap.recycle();
                                    }
                                } else {
                                    PictureView.this.mClipAnim = new AlphaAnimation(0.0f, 1.0f);
                                    PictureView.this.mClipAnim.setDuration((long) UiUtils.getScaledDuration(2));
                                    PictureView.this.mLargeView.invalidate();
                                    PictureView.this.mLargeView.setVisibility(View.VISIBLE);
                                    UiUtils.fadeView(PictureView.this.mLargeView, 0.0f, 1.0f, UiUtils.getScaledDuration(2), false, new Runnable() {
                                        public void run() {
                                            // The small layer is hidden only after the original
                                            // has fully faded in, so no gap shows during the fade.
                                            PictureView.this.mSmallView.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            } else if (oldBitmap != null) {
                                PictureView.this.mMaskView.setImageBitmap(oldBitmap);
                                UiUtils.fadeViewOut(PictureView.this.mMaskView, new Runnable() {
                                    public void run() {
                                        PictureView.this.mMaskView.setImageBitmap(null);
                                        oldBitmap.recycle();
                                    }
                                });
                            } else {
                                UiUtils.fadeViewIn(PictureView.this.mLargeView, null);
                            }
                        }
                    }
                });
            } else if (this.mLargeView.getVisibility() != View.VISIBLE) {
                this.mClipAnim = new AlphaAnimation(0.0f, 1.0f);
                this.mClipAnim.setDuration((long) UiUtils.getScaledDuration(2));
                this.mLargeView.invalidate();
                // All three layers are invalidated so the first clipped frame of the reveal is
                // drawn together with the layers beneath it.
                this.mSmallView.invalidate();
                this.mMaskView.invalidate();
                this.mLargeView.setVisibility(View.VISIBLE);
                UiUtils.fadeView(this.mLargeView, 0.0f, 1.0f, UiUtils.getScaledDuration(2), false, new Runnable() {
                    public void run() {
                        PictureView.this.mSmallView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        /**
         * Returns the resource to download, or null when nothing needs pulling. Throws
         * ClassCastException unless the illustration is an EpubPicture. Example: an unavailable
         * first resource is returned as is when the flag is true. When the flag is false and an
         * origin exists, the origin is returned instead, or null if the origin is available.
         */
        private EpubResource pickResourceToPull(boolean wifiOnly) {
            EpubResource res = ((EpubPicture) IllustrationWatchingView.this.mIllustration).getUnboundResource(false);
            EpubResource origin = ((EpubPicture) IllustrationWatchingView.this.mIllustration).getUnboundResource(true);
            if (res == null) {
                return null;
            }
            if (!res.isAvailable() && !wifiOnly && origin != null) {
                res = origin;
            }
            if (res.isAvailable()) {
                return null;
            }
            return res;
        }
    }
}
