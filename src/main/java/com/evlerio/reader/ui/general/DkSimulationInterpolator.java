package com.evlerio.reader.ui.general;

import android.view.animation.Interpolator;

/**
 * An interpolator that imitates a physical motion: speeding up from rest (ACCELERATE), slowing
 * to rest (DECELERATE), or both.
 */
public class DkSimulationInterpolator implements Interpolator {
    public enum Mode {
        ACCELERATE,
        DECELERATE,
        ACCELERATE_DECELERATE
    }

    private final Mode mMode;

    public DkSimulationInterpolator(Mode mode) {
        mMode = mode;
    }

    @Override
    public float getInterpolation(float t) {
        switch (mMode) {
            case ACCELERATE:
                return t * t;
            case DECELERATE:
                return 1.f - (1.f - t) * (1.f - t);
            default:
                return (float) (Math.cos((t + 1) * Math.PI) / 2.0f) + 0.5f;
        }
    }
}
