/*
 * Shows a floating panel that holds either a progress indicator or a message, and animates between
 * the two. The constructor reads an optional gif drawable name from the layout attributes, sets
 * the panel background and inflates the message and progress children. startProgress and showError
 * choose the visible child. If the panel is hidden it slides in; if it is already up with the
 * other child showing, the children cross-fade while the width and the background transition
 * animate. stopProgress slides the panel out and hides it at the end, and a later show cancels
 * that pending hide.
 */
package com.norlatix.common.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlatix.common.R;
import com.norlatix.common.data.ReusableGifDrawable;

import braneto.graphics.drawable.GifAnimationDrawable;

public class FloatingProgressView extends FrameLayout {
    private static final String ANIMATION_ALPHA = "alpha";
    private static final String ANIMATION_TRANSLATION_Y = "translationY";

    private static final int FADE_ANIMATION_TIME = 300;

    private ProgressBar mProgressBar;
    private GifAnimationDrawable mGifDrawable;
    private TextView mMessageText;
    /**
     * Value of the gifProgressDrawable attribute, null when the attribute is absent; it is
     * resolved only when initProgressBar runs.
     */
    private String mGifProgressDrawableName;
    /**
     * Most recently started exit animation, kept so showError and startProgress can cancel it
     * before showing the panel again.
     */
    private Animator mExitAnimator;

    public FloatingProgressView(Context context) {
        this(context, null);
    }

    public FloatingProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.Mibi_FloatingProgressView, defStyle, 0);
        mGifProgressDrawableName = a.getString(R.styleable.Mibi_FloatingProgressView_gifProgressDrawable);
        a.recycle();

        setBackgroundResource(R.drawable.mibi_progress_bg);

        init(context);
    }

    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mibi_progress, this);

        mMessageText = (TextView) findViewById(R.id.message);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void setProgressDrawable(Drawable d) {
        if (d != null) {
            // The bar is resized to fixed dimension sizes before the drawable is installed; a null
            // drawable leaves both the size and the drawable unchanged.
            LayoutParams params = (LayoutParams) mProgressBar.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.mibi_progress_drawable_width);
            params.height = getResources().getDimensionPixelSize(R.dimen.mibi_progress_drawable_height);
            mProgressBar.setLayoutParams(params);

            mProgressBar.setIndeterminateDrawable(d);
        }
    }

    public void showError(String message) {
        showError(message, null);
    }

    public void showError(String message, OnClickListener listener) {
        if (listener != null) {
            // With a retry listener, the message is wrapped in the click-to-retry string and the
            // text becomes the click target; without one, any earlier listener is removed.
            mMessageText.setText(getResources().getString(R.string.mibi_click_retry, message));
            mMessageText.setOnClickListener(listener);
        } else {
            mMessageText.setText(message);
            mMessageText.setOnClickListener(null);
        }
        // Captured before the change so the switch animation runs only when the message was not
        // already showing.
        final int prevMessageVisibility = mMessageText.getVisibility();
        mMessageText.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        // Cancelling a running exit set also runs its end listener, which sets the panel to GONE,
        // so the check below treats the panel as hidden and replays the enter animation.
        cancelExitAnimation();
        final int visibility = getVisibility();
        if (visibility != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            // A switch to progress fades the message alpha to 0, and the enter path animates only
            // the panel, so the alpha is restored here.
            mMessageText.setAlpha(1f);
            playEnterAnimation();
        } else if (prevMessageVisibility != View.VISIBLE) {
            playSwitchToMessageAnimation();
        }
    }

    public void startProgress() {
        initProgressBar();

        final int prevProgressVisibility = mProgressBar.getVisibility();
        mMessageText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        cancelExitAnimation();
        final int visibility = getVisibility();
        if (visibility != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            // Mirrors the alpha reset in showError, because switching to the message fades the bar
            // to 0.
            mProgressBar.setAlpha(1f);
            playEnterAnimation();
        } else if (prevProgressVisibility != View.VISIBLE) {
            playSwitchToProgressAnimation();
        }
    }

    public void stopProgress() {
        // Only a visible panel slides out; on a hidden panel the call does nothing.
        if (getVisibility() == View.VISIBLE) {
            playExitAnimation();
        }
    }

    private void initProgressBar() {
        // Loaded at most once. If the lookup returns null, the field stays null, the default
        // indeterminate drawable is kept and the lookup is tried again on the next startProgress.
        if (mGifDrawable != null) {
            return;
        }

        mGifDrawable = ReusableGifDrawable.get(getContext(), mGifProgressDrawableName);
        if (mGifDrawable != null) {
            setProgressDrawable(mGifDrawable);
        }
    }

    private float getTopMargin() {
        // Assumes the parent supplies FrameLayout.LayoutParams; the top margin is the distance the
        // panel slides during enter and exit.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        return params.topMargin;
    }

    private Animator createWidthAnimator() {
        // Runs from the current width to the natural width of the children now visible, so callers
        // set child visibility first. For example, a 400px message panel switching to a 120px
        // progress panel narrows from 400 to 120.
        final ValueAnimator animator = ValueAnimator.ofInt(getWidth(), getTargetWidth());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A fixed pixel width is applied only before the last frame. On the last frame the
                // width returns to WRAP_CONTENT.
                if (animation.getAnimatedFraction() < 1f) {
                    Integer layoutWidth = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    layoutParams.width = layoutWidth;

                    setLayoutParams(layoutParams);
                } else {
                    // keep wrap content across resize
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    layoutParams.width = LayoutParams.WRAP_CONTENT;

                    setLayoutParams(layoutParams);
                }
            }
        });

        return animator;
    }

    private void playEnterAnimation() {
        // Slides down from one top margin above its place while fading in. With a 48px top margin,
        // translationY goes from -48 to 0 over 300 ms, decelerating.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this,
                ANIMATION_TRANSLATION_Y, -getTopMargin(), 0);
        final ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(this, ANIMATION_ALPHA, 0f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(FADE_ANIMATION_TIME);
        set.playTogether(animator, fadeAnimator);
        set.start();
    }

    private void playExitAnimation() {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(this,
                ANIMATION_TRANSLATION_Y, 0, -getTopMargin());
        final ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(this, ANIMATION_ALPHA, 1f, 0f);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(FADE_ANIMATION_TIME);
        set.playTogether(animator, fadeAnimator);
        // The panel becomes GONE only when the slide-out ends, so it stays laid out during the
        // fade.
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
            }

        });

        mExitAnimator = set;
        set.start();
    }

    private void cancelExitAnimation() {
        if (mExitAnimator != null) {
            mExitAnimator.cancel();
            mExitAnimator = null;
        }
    }

    private int getTargetWidth() {
        // Both specs are UNSPECIFIED, so the measured width is the content's natural width with no
        // limit from the parent.
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        measure(widthMeasureSpec, heightMeasureSpec);

        return getMeasuredWidth();
    }

    /**
     * Reverses the background transition to its first layer. It then fades the message out while
     * the width changes, and only after both finish fades the progress bar in, 600 ms in total.
     * The background is cast to TransitionDrawable, so this needs a transition background.
     */
    private void playSwitchToProgressAnimation() {
        ((TransitionDrawable) getBackground()).reverseTransition(FADE_ANIMATION_TIME);
        final Animator widthAnimator = createWidthAnimator();
        widthAnimator.setDuration(FADE_ANIMATION_TIME);

        final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(mMessageText, ANIMATION_ALPHA, 1, 0);
        hideAnimator.setDuration(FADE_ANIMATION_TIME);
        final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(mProgressBar, ANIMATION_ALPHA, 0, 1);
        showAnimator.setDuration(FADE_ANIMATION_TIME);

        final AnimatorSet set = new AnimatorSet();
        // hide while resizing, show only after both finished
        set.play(hideAnimator).with(widthAnimator).before(showAnimator);

        set.start();
    }

    private void playSwitchToMessageAnimation() {
        ((TransitionDrawable) getBackground()).startTransition(FADE_ANIMATION_TIME);
        // Set to 0 first because the message is already VISIBLE and its fade-in starts only after
        // the 300 ms hide and resize; without this it would show at full alpha during that wait.
        mMessageText.setAlpha(0f);

        final Animator widthAnimator = createWidthAnimator();
        widthAnimator.setDuration(FADE_ANIMATION_TIME);

        final ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(mProgressBar, ANIMATION_ALPHA, 1, 0);
        hideAnimator.setDuration(FADE_ANIMATION_TIME);
        final ObjectAnimator showAnimator = ObjectAnimator.ofFloat(mMessageText, ANIMATION_ALPHA, 0, 1);
        showAnimator.setDuration(FADE_ANIMATION_TIME);

        final AnimatorSet set = new AnimatorSet();
        // Same ordering as the switch to progress: hide and resize together, then fade the message
        // in.
        set.play(hideAnimator).with(widthAnimator).before(showAnimator);

        set.start();
    }
}
