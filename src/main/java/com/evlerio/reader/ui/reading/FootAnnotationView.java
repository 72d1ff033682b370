/*
 * Shows a note bubble next to a rectangle given in screen coordinates, placing it below, above or
 * vertically centred, and against the left or right edge on the side where the rectangle's centre
 * lies. show() stores the rectangle and requests layout. onLayout then picks the side, measures
 * the inner NoteView and lays it out, handing NoteView the chosen bounds so its slide-in and
 * slide-out animations move by the bubble's width. A horizontal swipe on the note, read by a
 * BookAnnotationGesture, scrolls it with the finger and on release flies it back or off. hide()
 * plays a slide-out instead, and both ways off end by running the dismiss callback when one was
 * given.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGestureDetector;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.reading.gestures.BookAnnotationGesture;
import com.evlerio.readercore.R;

import java.util.concurrent.Callable;

public class FootAnnotationView extends FrameLayout {

    private final NoteView mNoteView;
    /**
     * Null until show(); while null, onLayout places nothing and NoteView measures as a plain
     * FrameLayout. Between layout passes it holds screen coordinates.
     */
    private RectF mExcludedRect = null;     // Rect the note view is kept away from.
    /**
     * Run once the note has left, after hide() or a swipe-off; may be null.
     */
    private final Runnable mDismissDialog;
    /**
     * Gap in pixels kept between the excluded rectangle and the note above or below it; it is also
     * subtracted from the space counted on each side.
     */
    private int mVerticalOffset = 0;
    /**
     * Makes repeated hide() calls return early; it is cleared only inside the listener that hide()
     * attaches when a dismiss callback exists.
     */
    private boolean mDuringAnimation = false;
    /**
     * Reused on every layout; NoteView keeps this same instance as mRectPos, so its show and hide
     * animations read whatever bounds the last layout wrote.
     */
    private final Rect bubbleViewLayoutRect = new Rect();
    private final Rect windowRect = new Rect();

    public FootAnnotationView(Context context, Runnable dismissDialog) {
        this(context, null, dismissDialog);
    }

    public FootAnnotationView(Context context, AttributeSet attrs, Runnable dismissDialog) {
        super(context, attrs);
        // The note is built from the context returned by DkApp.get().noDensityScaleContext, so its
        // resources and inflated layout come from that context rather than from this view's.
        final Context fixedContext = DkApp.get().noDensityScaleContext(context);
        mNoteView = new NoteView(fixedContext);
        addView(mNoteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mDismissDialog = dismissDialog;
    }

    /**
     * The bubble itself: a clickable frame whose single child mCenterView holds the inflated note
     * layout and the shadowed background, and whose horizontal scroll position is moved by the
     * swipe gesture.
     */
    private class NoteView extends FrameLayout {
        /**
         * Values for mAlignToBorder: LEFT pins the bubble to the parent's left edge, RIGHT to its
         * right edge.
         */
        public static final int LEFT = 0;
        public static final int RIGHT = 1;

        private final ViewGroup mCenterView;
        private final ViewGestureDetector mDetector;
        private int mMaxWidth = Integer.MAX_VALUE;
        public int mAlignToBorder = LEFT;
        /**
         * Outcome of the last gesture end; the end action reads it when the fly animation
         * finishes, to keep the note or hide it and dismiss.
         */
        private boolean mShowing = true;
        /**
         * Swipe position where getWidth() - mPageOffset is the scroll x, so a value equal to the
         * width means at rest. LEFT clamps it to [0, width] and RIGHT to [width, 2 * width]. With
         * width 300 and LEFT, an offset of 200 scrolls the content 100 px.
         */
        private int mPageOffset = 0;
        private final Bitmap mBackgroundPattern;
        private final BitmapDrawable mBackgroundPatternDrawable;
        /**
         * Bounds from the parent's last layout, used as the slide distance of the show and hide
         * animations; null before the first layout.
         */
        public Rect mRectPos;

        public NoteView(Context context) {
            super(context, null);
            setClickable(true);

            mBackgroundPattern = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.reading__foot_annotation_bg);
            mBackgroundPatternDrawable = new BitmapDrawable(getContext().getResources(),
                    mBackgroundPattern);

            mCenterView = new FrameLayout(context);
            mDetector = new ViewGestureDetector();
            mDetector.pushGesture(new BookAnnotationGesture(
                    new BookAnnotationGesture.BookAnnotationGestureListener() {

                @Override
                public boolean isShowing() {
                    return NoteView.this.getVisibility() == VISIBLE;
                }

                @Override
                public void onGestureStart() {
                    // Resets to the resting position and snaps the scroll to 0 with a zero-length
                    // fly.
                    mPageOffset = getWidth();
                    flyView(0, 0, 0, null);
                }

                @Override
                public void onGestureRepeat(float distanceX, float distanceY) {
                    // The drag distance is added to the stored offset and then clamped to the
                    // range for the current side, so the note can't be dragged past rest or
                    // further than one width.
                    int offset = mPageOffset + (int) distanceX;
                    if (mAlignToBorder == LEFT) {
                        mPageOffset = Math.min(getWidth(), Math.max(0, offset));
                    } else {
                        mPageOffset = Math.min(getWidth() * 2, Math.max(getWidth(), offset));
                    }
                    flyView(getWidth() - mPageOffset, getWidth() - mPageOffset, 0, null);
                }

                @Override
                public void onGestureEnd(boolean showing) {
                    // Runs after the fly ends; it reads mShowing at that moment and either
                    // re-enables the detector or hides the note and calls the dismiss callback.
                    final Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            if (mShowing) {
                                mDetector.setIsEnabled(true);
                                setVisibility(View.VISIBLE);
                            } else {
                                mDetector.setIsEnabled(false);
                                setVisibility(View.GONE);

                                if (mDismissDialog != null)
                                    mDismissDialog.run();
                            }
                        }
                    };

                    mShowing = showing;
                    if (mAlignToBorder == LEFT) {
                        if (mShowing) {
                            // Duration scales with the distance still to cover. With width 300 and
                            // mPageOffset 200 (scroll 100), returning to 0 takes a third of the
                            // full duration, and flying off to 300 under LEFT takes two thirds.
                            int duration = Math
                                    .abs(Math.round((getWidth() - mPageOffset) * 1.0f / getWidth()
                                            * UiUtils.getScaledDuration(1)));
                            flyView(getWidth() - mPageOffset, 0, duration, action);
                        } else {
                            int duration = Math.abs(Math.round(mPageOffset * 1.0f / getWidth()
                                    * UiUtils.getScaledDuration(1)));
                            flyView(getWidth() - mPageOffset, getWidth(), duration, action);
                        }
                    } else {
                        if (mShowing) {
                            int duration = Math
                                    .abs(Math.round((getWidth() - mPageOffset) * 1.0f / getWidth()
                                            * UiUtils.getScaledDuration(1)));
                            flyView(getWidth() - mPageOffset, 0, duration, action);
                        } else {
                            int duration = Math.abs(Math.round(mPageOffset * 1.0f / getWidth()
                                    * UiUtils.getScaledDuration(1)));
                            // For RIGHT the note leaves by scrolling to minus its width, which
                            // moves the content to the right.
                            flyView(getWidth() - mPageOffset, getWidth() * -1, duration, action);
                        }
                    }
                }

                @Override
                public void onGestureEnd(PointF position) {
                    // Only the sign of position.x decides: LEFT stays shown for x > 0 and RIGHT
                    // for x < 0; x == 0 hides in both cases.
                    if (mAlignToBorder == LEFT) {
                        onGestureEnd(Float.compare(position.x, 0) > 0);
                    } else {
                        onGestureEnd(Float.compare(position.x, 0) < 0);
                    }
                }
            }));
            addView(mCenterView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            // Inflated into mCenterView, which gives getCenterView its one child.
            LayoutInflater.from(getContext()).inflate(R.layout.reading__note_view, mCenterView);
        }

        public View getCenterView() {
            // Returns the root of the inflated note layout, or null if the center view does not
            // hold exactly one child.
            if (mCenterView.getChildCount() == 1) {
                return mCenterView.getChildAt(0);
            }
            return null;
        }

        public final void animate(Animation animation) {
            this.startAnimation(animation);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // Becoming visible and attaching both queue the slide-in through pendAnimation.
            if (visibility == View.VISIBLE) {
                pendAnimation();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            pendAnimation();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // After show(), the center view is measured AT_MOST the offered size, or unbounded for
            // UNSPECIFIED as in the parent's measure(0, 0), and the width is capped by mMaxWidth.
            if (null == mExcludedRect) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int viewWidth = Integer.MAX_VALUE;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
            int viewHeight = Integer.MAX_VALUE;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            }

            measureChildWithMargins(mCenterView,
                    MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST), 0,
                    MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST), 0);

            final int measuredHeight = mCenterView.getMeasuredHeight();
            setMeasuredDimension(Math.min(mCenterView.getMeasuredWidth(), mMaxWidth),
                    measuredHeight);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Builds a one-pattern-tall strip as wide as the view, with the pattern at the right
            // end and the rest filled with the pattern's pixel (1, 1). It then tiles that strip
            // down the full height, clamped across, and adds the shadow. With w 400 and a pattern
            // 60 wide, the fill covers 0..340. Math.max(..., 1) is there because createBitmap
            // rejects a zero size.
            super.onSizeChanged(w, h, oldw, oldh);

            // Create background bitmap first, only for repeat height-direction.
            final Bitmap heightBitmap = Bitmap.createBitmap(Math.max(w, 1),
                    mBackgroundPatternDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas heightCanvas = new Canvas(heightBitmap);
            final Paint painter = new Paint();
            painter.setColor(mBackgroundPatternDrawable.getBitmap().getPixel(1, 1));
            final float left = Math.max(w - mBackgroundPatternDrawable.getIntrinsicWidth(), 0);
            heightCanvas.drawRect(0, 0, left, mBackgroundPatternDrawable.getIntrinsicHeight(),
                    painter);
            heightCanvas.drawBitmap(mBackgroundPattern, left, 0.0f, null);

            // Render the background bitmap
            final Bitmap backgroundBitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1),
                    Bitmap.Config.ARGB_8888);
            final Canvas backgroundCanvas = new Canvas(backgroundBitmap);
            final Paint backgroundPainter = new Paint();
            backgroundPainter.setShader(new BitmapShader(heightBitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.REPEAT));
            backgroundCanvas.drawRect(0.0f, 0.0f, w, h, backgroundPainter);

            // The shadowed bitmap becomes the center view's background, rebuilt on every size
            // change.
            mCenterView.setBackgroundDrawable(new BitmapDrawable(getShadowBitmap(backgroundBitmap)));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The center view is forced to fill the note exactly, whatever it measured before.
            mCenterView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            mCenterView.layout(0, 0, right - left, bottom - top);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Lets the detector take touches from the note's children, so a swipe that starts on
            // the content still scrolls the note.
            return mDetector.onIntercept(this, event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return mDetector.onTouch(this, event);
        }

        /**
         * Drives scrollTo by hand. The AlphaAnimation is never attached to a view and serves only
         * as a clock: each step reads its alpha as progress and reposts itself until it ends. With
         * fromX 100, toX 300 and alpha 0.5 the scroll is 200. A duration of 0 is used to jump
         * straight to toX.
         */
        private void flyView(final int fromX, final int toX, final int duration,
                final Runnable onEnd) {
            final AlphaAnimation anim = new AlphaAnimation(0, 1);
            // Needed because the animation is not started through a view; the sizes do not matter
            // for alpha.
            anim.initialize(0, 0, 0, 0);
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // onEnd is deferred through MainThread.runLater instead of running inside the
                    // animation callback.
                    MainThread.runLater(onEnd);
                }
            });
            new Runnable() {
                @Override
                public void run() {
                    final long time = AnimationUtils.currentAnimationTimeMillis();
                    final Transformation transformation = new Transformation();
                    anim.getTransformation(time, transformation);
                    final float alpha = transformation.getAlpha();
                    final int offset = fromX + (int) ((toX - fromX) * alpha);
                    NoteView.this.scrollTo(offset, 0);
                    if (!anim.hasEnded()) {
                        NoteView.this.post(this);
                    }
                }
            }.run();
        }

        private final void pendAnimation() {
            // The callable reads mRectPos, so it must run after the parent's onLayout has set it;
            // genCenterViewShowAnimation dereferences the rect.
            UiUtils.callPreDraw(NoteView.this, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Animation animation = genCenterViewShowAnimation(mAlignToBorder, mRectPos);
                    animation.setDuration(UiUtils.getScaledDuration(0));
                    NoteView.this.startAnimation(animation);
                    return false;
                }
            });
        }

        public void setRectPos(Rect rect) {
            mRectPos = rect;
        }

        public void setAlignToBorder(int alignToBorder) {
            // Padding is reapplied on every parent layout, before the note is measured, so it
            // counts toward the measured size.
            mAlignToBorder = alignToBorder;
            if (mAlignToBorder == LEFT) {
                mCenterView.setPadding(UiUtils.dip2px(getContext(), 20),
                        UiUtils.dip2px(getContext(), 15), UiUtils.dip2px(getContext(), 25),
                        UiUtils.dip2px(getContext(), 15));
            } else {
                mCenterView.setPadding(UiUtils.dip2px(getContext(), 35),
                        UiUtils.dip2px(getContext(), 15), UiUtils.dip2px(getContext(), 5),
                        UiUtils.dip2px(getContext(), 15));
            }
        }

        private Bitmap getShadowBitmap(Bitmap source) {
            // Blurs the alpha of the source with a SOLID blur of 4 dp into a larger mask. It draws
            // that mask tinted with the shared shadow colour, then the source on top. If offsetXY
            // comes back as (-8, -8), the mask is drawn at (-8, 0) and the source at (0, 8). For
            // RIGHT the canvas is first rotated 180° about its centre, so the result is flipped.
            final int pixelsOffset = 4;
            final Paint shadow = new Paint();
            final BlurMaskFilter filter = new BlurMaskFilter(
                    UiUtils.dip2px(getContext(), pixelsOffset), BlurMaskFilter.Blur.SOLID);
            shadow.setMaskFilter(filter);
            int[] offsetXY = new int[2];
            Bitmap shadowBitmap = source.extractAlpha(shadow, offsetXY);

            final Bitmap bitmap = Bitmap.createBitmap(shadowBitmap.getWidth(),
                    shadowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas();

            canvas.setBitmap(bitmap);

            if (mNoteView.mAlignToBorder != LEFT) {
                canvas.rotate(180.0f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                canvas.save();
            }

            shadow.setColor(getResources().getColor(R.color.general__shared__shadow));
            canvas.drawBitmap(shadowBitmap, offsetXY[0], 0, shadow);
            canvas.drawBitmap(source, 0, -offsetXY[1], null);

            // Only the intermediate mask is recycled; the returned bitmap is a new one.
            shadowBitmap.recycle();

            return bitmap;
        }
    }

    /**
     * Takes effect on the next layout pass.
     */
    public void setVerticalOffset(int offset) {
        mVerticalOffset = offset;
    }

    public View getCenterView() {
        return mNoteView.getCenterView();
    }

    /**
     * A null rectangle is ignored; otherwise it is copied, and the actual placement happens in
     * onLayout.
     */
    public void show(Rect rect) {
        if (null == rect) {
            return;
        }

        mExcludedRect = new RectF(rect);
        requestLayout();
        invalidate();
    }

    /**
     * Slides the note out toward its own edge by its width; it needs mRectPos from an earlier
     * layout.
     */
    public void hide() {
        if (mDuringAnimation) {
            return;
        }
        mDuringAnimation = true;
        final AnimationSet animation = genCenterViewHideAnimation(mNoteView.mAlignToBorder,
                mNoteView.mRectPos);
        if (mDismissDialog != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The dismiss callback and the flag reset are posted to run on a later
                    // message, not inside onAnimationEnd.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mDismissDialog.run();
                            mDuringAnimation = false;
                        }
                    });
                }
            });
        }
        animation.setDuration(UiUtils.getScaledDuration(0));
        mNoteView.animate(animation);
    }

    /**
     * super is not called: only mNoteView is positioned, and nothing at all before show().
     */
    @Override
    protected void onLayout(boolean changed, final int left, final int top, final int right,
            final int bottom) {
        if (null == mExcludedRect) {
            return;
        }

        windowRect.left = left;
        windowRect.top = top;
        windowRect.right = right;
        windowRect.bottom = bottom;

        // Align to Border
        if (windowRect.centerX() - mExcludedRect.centerX() > 0) {
            mNoteView.setAlignToBorder(NoteView.LEFT);
        } else {
            mNoteView.setAlignToBorder(NoteView.RIGHT);
        }

        // measure(0, 0) is UNSPECIFIED in both directions; it is needed here because the padding
        // may just have changed and the measured sizes are read below.
        mNoteView.measure(0, 0);

        // Align Top & Bottom
        final int[] location = new int[] { 0, 0 };
        getLocationOnScreen(location);
        // mExcludedRect is taken in screen coordinates and converted in place to this view's
        // coordinates for this pass; it is converted back at the end of the pass.
        mExcludedRect.offset(-location[0], -location[1]);

        // Example: the rectangle spans 500..560, the window 0..1200, the offset is 20 and the note
        // is 300 tall. spaceTop is 480 and spaceBottom 620, so the note goes below at 580..880.
        // Bottom needs only >= while top needs >.
        final int spaceTop = (int) (mExcludedRect.top - windowRect.top - mVerticalOffset);
        final int spaceBottom = (int) (windowRect.bottom - mExcludedRect.bottom - mVerticalOffset);
        final int noteHeight = mNoteView.getMeasuredHeight();
        final int popupWidthSpace = UiUtils.dip2px(getContext(), 50);
        if (spaceTop > noteHeight || spaceBottom >= noteHeight) {
            if (spaceTop <= spaceBottom) {
                // Show it at bottom
                bubbleViewLayoutRect.top = (int) (mExcludedRect.bottom + mVerticalOffset);
                bubbleViewLayoutRect.bottom = Math.min((int) (mExcludedRect.bottom +
                        mNoteView.getMeasuredHeight() + mVerticalOffset), bottom);
            } else {
                // Show it at top
                bubbleViewLayoutRect.top = (int) (mExcludedRect.top - mNoteView.getMeasuredHeight() -
                        mVerticalOffset);
                bubbleViewLayoutRect.bottom = (int) (mExcludedRect.top - mVerticalOffset);
            }
        } else {
            // Show the note view roughly center
            final int noteTop = (bottom - top) / 2 - mNoteView.getMeasuredHeight() / 2;
            bubbleViewLayoutRect.top = noteTop;
            bubbleViewLayoutRect.bottom = noteTop + mNoteView.getMeasuredHeight();
        }

        // Horizontal
        if (windowRect.centerX() - mExcludedRect.centerX() > 0) {
            bubbleViewLayoutRect.left = left;
            bubbleViewLayoutRect.right = Math.min(mNoteView.getMeasuredWidth(),
                    right - popupWidthSpace);
        } else {
            bubbleViewLayoutRect.left = Math.max(right - mNoteView.getMeasuredWidth(),
                    popupWidthSpace);
            bubbleViewLayoutRect.right = right;
        }

        // Passes the shared rect, not a copy.
        mNoteView.setRectPos(bubbleViewLayoutRect);
        mNoteView.layout(bubbleViewLayoutRect.left, bubbleViewLayoutRect.top,
                bubbleViewLayoutRect.right, bubbleViewLayoutRect.bottom);
        mExcludedRect.offset(location[0], location[1]);
    }

    /**
     * Slides from the resting place by the bubble's width: to minus the width for LEFT and plus
     * the width for RIGHT, decelerating. A rect 600 wide moves the LEFT note by -600.
     */
    protected AnimationSet genCenterViewHideAnimation(int pos, Rect rect) {
        final AnimationSet animationSet = new AnimationSet(false);
        final Animation translationanim = new TranslateAnimation(0.0f, pos == NoteView.LEFT ?
                (rect.left - rect.right) : (-rect.left + rect.right), 0.0f, 0.0f);
        translationanim.setDuration(UiUtils.getScaledDuration(0));
        translationanim.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(translationanim);
        animationSet.setDuration(UiUtils.getScaledDuration(0));
        return animationSet;
    }

    /**
     * The reverse of the hide slide: it starts a width off-edge on the bubble's side and
     * decelerates to 0. The rect must not be null.
     */
    protected AnimationSet genCenterViewShowAnimation(int pos, Rect rect) {
        final AnimationSet animationSet = new AnimationSet(false);
        final Animation translationanim = new TranslateAnimation(pos == NoteView.LEFT ?
                (rect.left - rect.right) : (-rect.left + rect.right), 0.0f, 0.0f, 0.0f);
        translationanim.setDuration(UiUtils.getScaledDuration(0));
        translationanim.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(translationanim);
        animationSet.setDuration(UiUtils.getScaledDuration(0));
        return animationSet;
    }

}
