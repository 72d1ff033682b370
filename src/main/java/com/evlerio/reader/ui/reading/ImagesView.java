/*
 * Shows page images inside a transform view, lets the user pick one image to bring forward, and
 * later returns it to its place in the page. Each image view is laid out at its origin bounds,
 * above a full-size mask view. A single composite gesture activates an image in one of two ways. A
 * tap on a click-enabled image activates it and expands it to fit the screen. A two-finger press
 * on a pinch-enabled image activates it so the fingers can drag, rotate and scale it until
 * release. While an image is active, the mask's black alpha follows how far it has been enlarged,
 * and the page foreground opacity is set to the inverse. Collapse first restores the layout
 * rotation to zero, animates the image back to its origin bounds, and only then clears the active
 * image, so a new activation is possible only after that.
 */
package com.evlerio.reader.ui.reading;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.LongPressGesture;
import com.evlerio.core.ui.RotateGesture;
import com.evlerio.core.ui.ScaleGesture;
import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.TransformView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.core.ui.ZoomView;
import com.evlerio.reader.DkApp;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class ImagesView extends TransformView implements ImageBrowser {
    /**
     * Queried from the managed context. It receives the mask's page foreground opacity, and it is
     * told which view takes reading touch events while an image is active.
     */
    private final ReadingFeature mReadingFeature;
    /**
     * Full-size black overlay. Its fuzzy flag also records whether the view is in the darkened,
     * expanded state, and that flag decides what a pinch release does.
     */
    private final MaskView mMaskView;
    /**
     * Holds only the ActiveImageGesture pushed in the constructor. The touch handlers feed it
     * events only when the touch lands on an accepting image or an image is already active.
     */
    private final ViewGestureDetector mDetector = new ViewGestureDetector();
    /**
     * Kept in insertion order. Hit tests walk this order, so where bounds overlap the
     * earlier-added view wins.
     */
    private final LinkedList<DocImageView> mImageViews = new LinkedList<DocImageView>();
    /**
     * Created once so that the same instance can be added on expand and removed on deactivation.
     */
    private final ManagedActivity.OnScreenRotationChangedListener mRotateListener;
    /**
     * Scale at which the mask last changed state during a pinch drag. Each new scale is compared
     * with ±10% of it in dragImageView, and it is reset to 1 on collapse.
     */
    private float mZoomFactor = 1.0f;

    public ImagesView(Context context) {
        super(context);

        mReadingFeature =
                ManagedContext.of(context).queryFeature(
                        ReadingFeature.class);
        mMaskView = new MaskView(getContext());
        // Appended as a child before any image is added, so images added later draw above the mask
        // until activateImageView reorders the children.
        addView(mMaskView, getChildCount(), new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));
        mDetector.pushGesture(new ActiveImageGesture());

        mRotateListener = newRotateListener();
    }

    /**
     * Ignores the argument and leaves closing to the subclass.
     */
    public void hideImage(DocImageView docImageView) {
        requestClose();
    }

    public void showImage(DocImageView docImageView) {
        // Only one image can be active at a time, and the view must have been registered through
        // addDocImageView. Activation is followed by a direct expand, the same as a tap.
        if (mActiveImageView == null && mImageViews.contains(docImageView)) {
            activateImageView(docImageView);
            forceDropImageView();
        }
    }

    public void clear() {
        mMaskView.toTransparent();

        // Snaps the mask to transparent with no animation, tells each view to quit and removes it
        // from the hierarchy.
        while (!mImageViews.isEmpty()) {
            DocImageView docImageView = mImageViews.pollFirst();
            docImageView.requestQuit();
            removeView(docImageView);
        }
    }

    public void addDocImageView(DocImageView docImageView) {
        mImageViews.add(docImageView);
        docImageView.setImageBrowser(this);

        // Add image view.
        Rect rect = docImageView.getOriginBounds();
        // The child is sized to its origin bounds and placed at the top-left. The drawing
        // transform then moves it to bounds.left/top with the image's current rotation and scale,
        // so origin bounds are in this view's coordinates, as the hit tests assume.
        LayoutParams lp = new LayoutParams(rect.width(), rect.height(), Gravity.LEFT | Gravity.TOP);
        addView(docImageView, getChildCount(), lp);

        // Move image view to origin position.
        DrawingTransform t = new DrawingTransform(
                1.0f,
                rect.left,
                rect.top,
                docImageView.getImage().getRotation(),
                docImageView.getImage().getScaleX(),
                docImageView.getImage().getScaleY());
        setChildDrawingTransform(docImageView, t);
    }

    /**
     * Called from hideImage, and from the zoom listener when a pinch ends while the mask is not
     * fuzzy.
     */
    protected abstract void requestClose();

    /**
     * Called by the long-press gesture with the image under the finger, whether or not an image is
     * active.
     */
    protected abstract void onDocImageLongPressed(DocImageView docImageView);

    /**
     * 获取当前被激活的图片。
     *
     * @return 当前被激活的图片，当无图片被激活时，返回null
     */
    protected DocImageView getActiveImageView() {
        return mActiveImageView;
    }

    /**
     * Returns null when no image is active. Otherwise it builds a transform from the active
     * image's origin position and the given view's rotation and scale. In deactivateImageView the
     * argument is the active view itself.
     */
    protected DrawingTransform getDeActiveDrawingTransform(DocImageView docImageView) {
        if (getActiveImageView() == null) {
            return null;
        }

        Rect rect = getActiveImageView().getOriginBounds();
        DrawingTransform t = new DrawingTransform(
                1.0f,
                rect.left,
                rect.top,
                docImageView.getImage().getRotation(),
                docImageView.getImage().getScaleX(),
                docImageView.getImage().getScaleY());
        return t;
    }

    protected void onActiveImageViewExpand() {
        // Disabling makes both touch handlers fall through to super, so the detector sees no
        // events while the image is expanded. Zoom handling passes to the image's own listener.
        setEnabled(false);

        if (mActiveImageView != null) {
            mActiveImageView.runAfterExpand();
            mActiveImageView.setZoomListener(newZoomListener());
        }

        ((ManagedActivity) DkApp.get().getTopActivity()).addOnScreenRotationChangedListener(mRotateListener);
    }

    protected void onActiveImageViewCollapsed() {
        // The active image is cleared only after runAfterCollapsed, and from here on
        // activateImageView accepts a new image.
        setEnabled(true);

        if (mActiveImageView != null) {
            mActiveImageView.runAfterCollapsed();
            mActiveImageView = null;
        }
        mZoomFactor = 1.0f;
    }

    /**
     * Null means no image is active. It is set only in activateImageView and cleared only in
     * onActiveImageViewCollapsed, so new activations are rejected during the collapse animation.
     */
    private DocImageView mActiveImageView = null;

    /**
     * 激活一个图片，使得它显示在视图的最前面。
     *
     * @param imageView 要激活的图片
     */
    protected void activateImageView(DocImageView imageView) {
        // Ignored while any image is active or still collapsing.
        if (mActiveImageView != null) {
            return;
        }
        mActiveImageView = imageView;

        // Order matters: the mask comes forward first and then the image, so the image ends above
        // the mask and the mask above all other images.
        bringChildToFront(mMaskView);
        bringChildToFront(mActiveImageView);
        mActiveImageView.reset(null);
        mActiveImageView.runWhenActived();
        mActiveImageView.getPagePresenter().requestToFront();
        // Routes reading touch events to this view until deactivateImageView passes null.
        mReadingFeature.takeReadingTouchEvents(this);
    }

    /**
     * 取消图片的激活状态。
     */
    protected void deactivateImageView() {
        // Captured in a final local because the runnables below run later.
        final DocImageView activeView = mActiveImageView;
        if (activeView == null) {
            return;
        }
        activeView.runWhenCollapsed();
        activeView.setZoomListener(null);

        ManagedActivity activity = (ManagedActivity) DkApp.get().getTopActivity();
        if (activity != null) {
            activity.removeOnScreenRotationChangedListener(mRotateListener);
        }

        mMaskView.toTransparentSmoothly();

        mReadingFeature.takeReadingTouchEvents(null);

        // Smooth images are reset and then animated to their origin transform, and the collapse
        // callback runs when the animation ends. If no transform is available, the collapse is
        // posted. Non-smooth images post the collapse from their reset callback.
        final Runnable restRunnable = new Runnable() {
            @Override
            public void run() {
                Runnable collapseRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onActiveImageViewCollapsed();
                    }
                };
                if (activeView.isInteractSmoothly()) {
                    activeView.reset(null);

                    DrawingTransform t = getDeActiveDrawingTransform(activeView);
                    if (t != null) {
                        animate(
                                activeView,
                                t, UiUtils.getScaledDuration(1),
                                collapseRunnable, null);
                    } else {
                        MainThread.runLater(collapseRunnable);
                    }
                } else {
                    activeView.reset(new Runnable() {
                        @Override
                        public void run() {
                            MainThread.runLater(collapseRunnable);
                        }
                    });
                }
            }
        };


        // 为确保图片视图在恢复原来的位置时, 方向正确, 需要将屏幕恢复到竖屏模式后,再运行
        // 收起动画
        LayoutTransform lt = getChildLayoutTransform(activeView);
        // A layout rotation of exactly 0 lets the collapse run on the next loop. Any other value,
        // for example 90, is first rotated back to 0 without animation, and the collapse waits for
        // the next layout pass of the image.
        if (lt == null || Float.compare(0.0f, lt.getRotationZ()) == 0) {
            MainThread.runLater(restRunnable);
        } else {
            onScreenRotationChanged(0, false);
            UiUtils.runAfterLayout(activeView, new Runnable() {
                @Override
                public void run() {
                    restRunnable.run();
                }
            });
        }
    }

    /**
     * A new listener is made on each expand, so its baseline zoom factor restarts at 1 for every
     * activation.
     */
    protected ZoomView.OnZoomListener newZoomListener() {
        return new ZoomView.OnZoomListener() {
            private float mLastZoomFactor = 1.0f;

            @Override
            public void onZoomStateChanged(ZoomView view, ZoomView.ZoomState oldState, ZoomView.ZoomState newState) {
                DocImageView active = getActiveImageView();
                // When a pinch ends with the mask transparent, meaning the image was shrunk back
                // to 1 or below, the subclass is asked to close.
                if (oldState == ZoomView.ZoomState.PINCH && active != null && !mMaskView.isFuzzy()) {
                    requestClose();
                }
            }

            @Override
            public void onZoom(ZoomView view) {
                if (mActiveImageView == null) {
                    return;
                }

                DocImageWatchingView docImageWatchingView = (DocImageWatchingView) view;
                // Only pinch zooms and pull-down moves change the mask. Other zoom updates are
                // ignored.
                if (docImageWatchingView.getZoomState() != ZoomView.ZoomState.PINCH && !docImageWatchingView.isPullingDown()) {
                    return;
                }

                float lastZoomFactor = mLastZoomFactor;
                float zoomFactor = mActiveImageView.getZoomFactor();

                // Works as hysteresis around the last factor. With a last factor of 1.0, a factor
                // of 1.15 darkens the mask and becomes the new base. The next change then needs a
                // factor above 1.265 or below 1.035. A factor of 0.85 clears the mask only because
                // it is at most 1.
                if (zoomFactor > 1.1 * lastZoomFactor) {
                    mMaskView.toFuzzySmoothly();
                    mActiveImageView.onZoomOut();
                    mLastZoomFactor = zoomFactor;
                } else if (zoomFactor < 0.9 * lastZoomFactor) {
                    if (Float.compare(1.0f, zoomFactor) >= 0) {
                        mMaskView.toTransparentSmoothly();
                        mActiveImageView.onZoomIn();
                    }
                    mLastZoomFactor = zoomFactor;
                } else {
                    // Within the ±10% band, the view is marked to quit if the mask is currently
                    // transparent.
                    docImageWatchingView.setToBeQuit(!mMaskView.isFuzzy());
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled while an image is expanded, so standard view handling applies.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        } else {
            // Events off every accepting image fall to super while no image is active.
            return (allowAcceptEvent(event) || mActiveImageView != null) ? mDetector.onTouch(this, event) : super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onInterceptTouchEvent(event);
        } else {
            if (allowAcceptEvent(event) || mActiveImageView != null) {
                // The detector only observes here. Interception is left to super, so children
                // still get the events.
                mDetector.onTouch(this, event);
            }
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // Resets the detector whenever a child claims the gesture, so partly detected state is not
        // carried into the next touch.
        mDetector.reset(this);
    }

    private boolean allowAcceptEvent(MotionEvent event) {
        // Coordinates are truncated to int before the bounds test.
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        Iterator<DocImageView> itr = mImageViews.iterator();
        while (itr.hasNext()) {
            DocImageView imgView = itr.next();
            // An image accepts touches only if it is both click- and pinch-enabled, although
            // activation itself checks only one of the two.
            final boolean consumable = imgView.isClickedEnabled() && imgView.isPinchEnabled();
            if (imgView.getOriginBounds().contains(x, y) && consumable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Black overlay whose alpha runs from 0 to 1, while the page foreground opacity is kept at 1 −
     * alpha. It starts fully dark and fuzzy.
     */
    private class MaskView extends View {
        private float mAlpha = 1.0f;
        private boolean mFuzzy = true;
        private ValueAnimator mAnimator = null;

        public MaskView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        public boolean isFuzzy() {
            return mFuzzy;
        }

        public void toTransparent() {
            // The flag is set at once, and any running animator is cancelled so it cannot
            // overwrite the alpha.
            mAlpha = 0.0f;
            mFuzzy = false;
            mReadingFeature.setPageForegroundOpacity(1.0f - mAlpha);
            cancelAnimator();
            invalidate();
        }

        public void toFuzzySmoothly() {
            // Acts only on a state change. Duration is proportional to the remaining distance:
            // from alpha 0.25 the animation takes 0.75 of the scaled duration.
            if (!mFuzzy) {
                mFuzzy = true;
                cancelAnimator();

                mAnimator = ValueAnimator.ofFloat(mAlpha, 1.0f);
                mAnimator.setDuration(Math.round((1.0f - mAlpha) * UiUtils.getScaledDuration(2)));
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mAlpha = (Float) animation.getAnimatedValue();
                        mReadingFeature.setPageForegroundOpacity(1.0f - mAlpha);
                        invalidate();
                    }
                });
                mAnimator.start();
            }
        }

        public void toTransparentSmoothly() {
            // Mirror of toFuzzySmoothly. From alpha 0.6 the animation takes 0.6 of the scaled
            // duration.
            if (mFuzzy) {
                mFuzzy = false;
                cancelAnimator();

                mAnimator = ValueAnimator.ofFloat(mAlpha, 0.0f);
                mAnimator.setDuration(Math.round(mAlpha * UiUtils.getScaledDuration(2)));
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mAlpha = (Float) animation.getAnimatedValue();
                        mReadingFeature.setPageForegroundOpacity(1.0f - mAlpha);
                        invalidate();
                    }
                });
                mAnimator.start();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // Alpha 1 maps to 255, which is opaque black drawn over the whole canvas.
            canvas.drawARGB(Math.round(mAlpha * 255.0f), 0, 0, 0);
        }

        private void cancelAnimator() {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
        }
    }

    /**
     * Long press is detected on every event. With no active image, the gesture looks for a tap or
     * a two-finger press. With a pinch-enabled active image, rotation and scale accumulate and
     * drag the image until the final pointer goes up.
     */
    private class ActiveImageGesture extends ViewGesture {
        /**
         * Running totals for the current pinch. Angles add up and scales multiply.
         */
        private float mAngle = 0.0f;
        private float mScale = 1.0f;
        /**
         * Finger position at the first update that changed rotation or scale. Later offsets are
         * measured from it.
         */
        private PointF mStartPoint = null;
        private final TapGesture mTapGesture = new TapGesture();
        private final ScaleGesture mScaleGesture = new ScaleGesture();
        private final RotateGesture mRotateGesture = new RotateGesture();
        private final LongPressGesture mLongPressGesture = new LongPressGesture();

        @Override
        protected void doRestart(View targetView, boolean continuous) {
            mStartPoint = null;

            mTapGesture.restart(targetView, continuous);
            mScaleGesture.restart(targetView, continuous);
            mRotateGesture.restart(targetView, continuous);
            mLongPressGesture.restart(targetView, continuous);
        }

        @Override
        protected void doDetect(View targetView, MotionEvent event, boolean continuous,
                                GestureListener listener) {
            mLongPressGesture.detect(targetView, event, continuous, new LongPressGesture.GestureListener() {
                @Override
                public void onTouchDown(View targetView, PointF position) {
                }

                @Override
                public void onTouchUp(View targetView, PointF position) {
                }

                @Override
                public void onTouchCancel(View targetView, PointF position) {
                }

                @Override
                public void onLongPress(View targetView, PointF position) {
                    DocImageView imageView = hitTestImage(position.x, position.y);

                    if (imageView != null) {
                        onDocImageLongPressed(imageView);
                    }
                }
            });

            if (mActiveImageView == null) {
                detectActiveImage(targetView, event, continuous, listener);
            } else {
                if (mActiveImageView.isPinchEnabled()) {
                    // Release resets the totals and either collapses or expands the image.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mAngle = 0.0f;
                        mScale = 1.0f;
                        dropImageView();
                    } else {
                        // One-element arrays let the anonymous listeners report this event's
                        // deltas. Each event starts from identity: no rotation, scale 1.
                        PointF current = new PointF(0, 0);
                        final float[] angle = {0.0f};
                        final float[] scale = {1.0f};

                        mRotateGesture.detect(targetView, event, continuous, new RotateGesture.GestureListener() {
                            @Override
                            public void onTouchDown(View targetView, PointF position) {
                            }

                            @Override
                            public void onTouchUp(View targetView, PointF position) {
                            }

                            @Override
                            public void onTouchCancel(View targetView, PointF position) {
                            }

                            @Override
                            public void onRotate(View targetView, PointF position, float angle2) {
                                angle[0] = angle2;
                                current.x = position.x;
                                current.y = position.y;
                            }
                        });

                        mScaleGesture.detect(targetView, event, continuous, new ScaleGesture.GestureListener() {
                            @Override
                            public void onTouchDown(View targetView, PointF position) {
                            }

                            @Override
                            public void onTouchUp(View targetView, PointF position) {
                            }

                            @Override
                            public void onTouchCancel(View targetView, PointF position) {
                            }

                            @Override
                            public void onScale(ViewGesture gesture, View targetView, PointF position,
                                                float scale2) {
                                scale[0] = scale2;
                                current.x = position.x;
                                current.y = position.y;
                            }
                        });

                        // Applied only when this event changed something. Successive scales of 1.2
                        // and 1.1 give a total scale of 1.32.
                        if (Float.compare(angle[0], 0.0f) != 0
                                || Float.compare(scale[0], 1.0f) != 0) {

                            mAngle += angle[0];
                            mScale *= scale[0];

                            // The first update anchors the start point, so the image does not jump
                            // to the finger's position.
                            if (mStartPoint == null) {
                                mStartPoint = new PointF(current.x, current.y);
                                dragImageView(new PointF(0, 0), mAngle, mScale);
                            } else {
                                current.offset(-mStartPoint.x, -mStartPoint.y);
                                dragImageView(current, mAngle, mScale);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns whether an image was activated. More than two pointers stops detection.
         */
        private boolean detectActiveImage(View targetView, MotionEvent event, boolean continuous,
                                          GestureListener listener) {
            if (event.getPointerCount() > 2) {
                keepDetecting(false);
                return false;
            }

            DocImageView imgView = null;

            boolean drop = false;

            // A pinch starts only when the second finger goes down and both fingers are on the
            // same pinch-enabled image. The image is activated but not expanded, so the drags can
            // move it.
            if (event.getPointerCount() == 2) {
                if (event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
                    keepDetecting(false);
                    return false;
                }

                imgView = hitTestImage(event.getX(0), event.getY(0));

                if (imgView == null
                        || !imgView.isPinchEnabled()
                        || imgView != hitTestImage(event.getX(1), event.getY(1))) {
                    keepDetecting(false);
                    return false;
                }
                drop = false;
            } else if (event.getPointerCount() == 1) {
                // A single finger must complete a tap on a click-enabled image. That image is
                // activated and then expanded to fit.
                final boolean[] tap = {false};
                mTapGesture.detect(targetView, event, continuous, new TapGesture.GestureListener() {
                    @Override
                    public void onTouchDown(View targetView, PointF position) {
                    }

                    @Override
                    public void onTouchUp(View targetView, PointF position) {
                    }

                    @Override
                    public void onTouchCancel(View targetView, PointF position) {
                    }

                    @Override
                    public void onTap(ViewGesture gesture, View targetView, PointF position) {
                        tap[0] = true;
                    }
                });

                if (!tap[0]) {
                    return false;
                }

                imgView = hitTestImage(event.getX(0), event.getY(0));

                if (imgView == null || !imgView.isClickedEnabled()) {
                    return false;
                }

                drop = true;
            }

            if (imgView != null) {
                activateImageView(imgView);

                if (drop) {
                    forceDropImageView();
                }
            }

            return imgView != null;
        }

        /**
         * Returns the first view in insertion order whose origin bounds contain the truncated
         * point, or null.
         */
        private DocImageView hitTestImage(float x, float y) {
            Iterator<DocImageView> itr = mImageViews.iterator();
            while (itr.hasNext()) {
                DocImageView imageView = itr.next();
                Rect bounds = imageView.getOriginBounds();
                if (bounds.contains((int) x, (int) y)) {
                    return imageView;
                }
            }
            return null;
        }
    }

    private ManagedActivity.OnScreenRotationChangedListener newRotateListener() {
        return new ManagedActivity.OnScreenRotationChangedListener() {
            @Override
            public void onScreenRotationChanged(int degrees) {
                // Rotation is applied only while an image is active.
                if (getActiveImageView() != null) {
                    ImagesView.this.onScreenRotationChanged(degrees, true);
                }
            }
        };
    }

    /**
     * Replaces the layout rotation with the new angle and passes the difference to the image: old
     * rotation + the image's zoom angle − new angle. Going from 0 to 90 with a zoom angle of 0
     * gives −90. Restoring from 90 to 0 gives 90 plus the zoom angle.
     */
    private void onScreenRotationChanged(int newRotateAngle, boolean smoothly) {
        DocImageView image = getActiveImageView();
        LayoutTransform originLT = getChildLayoutTransform(image);
        LayoutTransform lt = new LayoutTransform(originLT);
        lt.setRotationZ(newRotateAngle);

        float rotateDelta = originLT.getRotationZ();
        rotateDelta += image.getZoomAngle() - lt.getRotationZ();

        image.onRotationChanged((int) rotateDelta, smoothly);

        setChildLayoutTransform(image, lt);
    }


    private void dropImageView() {
        // A pinch that ends with the mask transparent was not enlarged past the threshold, or was
        // shrunk back, so the image collapses. Otherwise it expands to fit.
        if (!mMaskView.isFuzzy()) {
            deactivateImageView();
        } else {
            forceDropImageView();
        }
    }

    private void forceDropImageView() {
        Debugger.get().assertTrue(mActiveImageView != null);

        mMaskView.toFuzzySmoothly();

        Rect rect = mActiveImageView.getOriginBounds();
        // Fits the whole image. A view of 1080×1920 with bounds of 540×400 gives ratios of 2 and
        // 4.8, so the factor is 2.
        float wRatio = 1.0f * getWidth() / rect.width();
        float hRatio = 1.0f * getHeight() / rect.height();
        float zoomFactor = Math.min(wRatio, hRatio);

        Point center = screenCenterOnView();
        // Rotation is cleared. Left and top are set to the screen center minus half the unscaled
        // bounds.
        DrawingTransform drawingTransform = new DrawingTransform(
                1.0f,
                center.x - rect.width() / 2,
                center.y - rect.height() / 2,
                0,
                zoomFactor,
                zoomFactor);

        Runnable expandedRunnable = new Runnable() {
            @Override
            public void run() {
                onActiveImageViewExpand();
            }
        };

        // Notified before the animation starts. onActiveImageViewExpand runs when the animation
        // ends, or right away for non-smooth images.
        mActiveImageView.runWhenExpand();

        if (mActiveImageView.isInteractSmoothly()) {
            animate(mActiveImageView, drawingTransform, UiUtils.getScaledDuration(1), expandedRunnable, null);
        } else {
            expandedRunnable.run();
        }
    }

    private void dragImageView(PointF offset, float angle, float scale) {
        Debugger.get().assertTrue(mActiveImageView != null);

        Rect rect = mActiveImageView.getOriginBounds();

        // Origin position plus the finger's offset from the pinch start point, with the total
        // angle and a uniform scale.
        int x = Math.round(rect.left + offset.x);
        int y = Math.round(rect.top + offset.y);

        DrawingTransform drawingTransform = new DrawingTransform(
                1.0f,
                x,
                y,
                angle,
                scale,
                scale);
        setChildDrawingTransform(mActiveImageView, drawingTransform);

        float lastZoomFactor = mZoomFactor;
        float factor = scale;

        // Same ±10% hysteresis as the zoom listener, measured against mZoomFactor. Growth darkens
        // the mask, and shrinking to 1 or below clears it.
        if (factor > 1.1 * lastZoomFactor) {
            mMaskView.toFuzzySmoothly();
            mZoomFactor = factor;
        } else if (factor < 0.9 * lastZoomFactor) {
            if (Float.compare(1.0f, scale) >= 0) {
                mMaskView.toTransparentSmoothly();
            }
            mZoomFactor = factor;
        }
    }

    protected Point screenCenterOnView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen center in pixels, converted into this view's coordinates, so centering still
        // holds when the view does not cover the whole screen.
        Point point = new Point(dm.widthPixels / 2, dm.heightPixels / 2);
        return UiUtils.transformPointFromScreen(point, this);
    }
}
