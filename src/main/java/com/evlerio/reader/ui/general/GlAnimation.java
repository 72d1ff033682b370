package com.evlerio.reader.ui.general;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Moves a GL model from a start transform to an end one over a duration. The view feeds it the
 * time of each frame ({@link #setCurrentTime}); subclasses make the transform of that time.
 */
public abstract class GlAnimation {
    private GlTransform mStartTransform;
    private final GlTransform mEndTransform;
    private final long mDuration;
    private final GlAnimationListener mListener;
    private Interpolator mDefaultInterpolator = new AccelerateDecelerateInterpolator();
    private long mStartTime = -1;
    private long mCurrentTime = -1;
    private boolean mEnded = false;

    protected GlAnimation(GlTransform startTransform, GlTransform endTransform, long duration, GlAnimationListener listener) {
        mStartTransform = startTransform;
        mEndTransform = endTransform;
        mDuration = Math.max(0, duration);
        mListener = listener;
    }

    public GlTransform getStartTransform() {
        return mStartTransform;
    }

    public void setStartTransform(GlTransform transform) {
        mStartTransform = transform;
    }

    public GlTransform getEndTransform() {
        return mEndTransform;
    }

    public long getDuration() {
        return mDuration;
    }

    public Interpolator getDefaultInterpolator() {
        return mDefaultInterpolator;
    }

    public void setDefaultInterpolator(Interpolator interpolator) {
        mDefaultInterpolator = interpolator;
    }

    /**
     * The time of the frame; the first one starts the animation. It ends once its duration passed.
     */
    public void setCurrentTime(long timeMillis) {
        if (mStartTime < 0) {
            mStartTime = timeMillis;
        }
        mCurrentTime = timeMillis;
        if (!mEnded && mCurrentTime - mStartTime >= mDuration) {
            end();
        }
    }

    /**
     * How far the animation is, from 0 to 1.
     */
    public float getNormalizedTime() {
        if (mDuration == 0 || mStartTime < 0) {
            return mDuration == 0 ? 1.f : 0.f;
        }
        return Math.max(0.f, Math.min(1.f, (mCurrentTime - mStartTime) / (float) mDuration));
    }

    protected float calcInterpolatedTime(float normalizedTime, Interpolator interpolator) {
        return interpolator == null ? normalizedTime : interpolator.getInterpolation(normalizedTime);
    }

    public abstract GlTransform getCurrentTransform();

    public boolean hasEnded() {
        return mEnded;
    }

    public void cancel() {
        end();
    }

    private void end() {
        if (!mEnded) {
            mEnded = true;
            if (mListener != null) {
                mListener.onAnimationEnd(this);
            }
        }
    }
}
