/*
 * Animates between two 2D transforms by interpolating each component on its own. Position,
 * rotation, x scale, y scale and opacity each pass the base class's normalized time through their
 * own interpolator, or through the default one when none is set. The start transform may be left
 * out; GlView then fills it in on the first frame with the model's current transform. The end
 * transform, duration and listener are handed to the base class unchanged.
 */
package com.evlerio.reader.ui.general;

import android.view.animation.Interpolator;

public class GlTransform2dAnimation extends GlAnimation {
	public GlTransform2dAnimation(GlTransform2d startTransform, GlTransform2d endTransform, long duration) {
		this(startTransform, endTransform, duration, null);
	}
	
	public GlTransform2dAnimation(GlTransform2d endTransform, long duration) {
		this(null, endTransform, duration, null);
	}
	
	public GlTransform2dAnimation(GlTransform2d endTransform, long duration, GlAnimationListener listener) {
		this(null, endTransform, duration, listener);
	}
	
	public GlTransform2dAnimation(GlTransform2d startTransform, GlTransform2d endTransform, long duration, GlAnimationListener listener) {
		super(startTransform, endTransform, duration, listener);
	}

	/**
	 * Per-component interpolators. Null means the getters below return the default interpolator
	 * instead.
	 */
	private Interpolator mTranslationInterpolator = null;
	private Interpolator mRotationInterpolator = null;
	private Interpolator mScaleXInterpolator = null;
	private Interpolator mScaleYInterpolator = null;
	private Interpolator mOpacityInterpolator = null;
	
	@Override
	public GlTransform2d getCurrentTransform() {
		float time = getNormalizedTime();
		GlTransform2d startTransform = (GlTransform2d)getStartTransform();
		GlTransform2d endTransform = (GlTransform2d)getEndTransform();
		// Only x and y move; z is kept from the start transform.
		float[] center = new float[] {
				startTransform.getCenter()[0] + (endTransform.getCenter()[0] - startTransform.getCenter()[0]) * calcInterpolatedTime(time, getTranslationInterpolator()),
				startTransform.getCenter()[1] + (endTransform.getCenter()[1] - startTransform.getCenter()[1]) * calcInterpolatedTime(time, getTranslationInterpolator()),
				startTransform.getCenter()[2],
		};
		float rotation = startTransform.getRotation() + (endTransform.getRotation() - startTransform.getRotation()) * calcInterpolatedTime(time, getRotationInterpolator());
		float scaleX = startTransform.getScaleX() + (endTransform.getScaleX() - startTransform.getScaleX()) * calcInterpolatedTime(time, getScaleXInterpolator());
		float scaleY = startTransform.getScaleY() + (endTransform.getScaleY() - startTransform.getScaleY()) * calcInterpolatedTime(time, getScaleYInterpolator());
		float opacity = startTransform.getOpacity() + (endTransform.getOpacity() - startTransform.getOpacity()) * calcInterpolatedTime(time, getOpacityInterpolator());
		// Clamped because an interpolator can overshoot: start 0.2, end 1 and f = 1.2 give 1.16,
		// which becomes 1.
		opacity = Math.max(0f, Math.min(opacity, 1f));
		return new GlTransform2d(center, rotation, scaleX, scaleY, opacity);
	}
	
	/**
	 * Each getter below follows the same fallback rule.
	 */
	private Interpolator getTranslationInterpolator() {
		if (mTranslationInterpolator == null) {
			return getDefaultInterpolator();
		}
		else {
			return mTranslationInterpolator;
		}
	}
	
	private Interpolator getRotationInterpolator() {
		if (mRotationInterpolator == null) {
			return getDefaultInterpolator();
		}
		else {
			return mRotationInterpolator;
		}
	}
	
	private Interpolator getScaleXInterpolator() {
		if (mScaleXInterpolator == null) {
			return getDefaultInterpolator();
		}
		else {
			return mScaleXInterpolator;
		}
	}
	
	private Interpolator getScaleYInterpolator() {
		if (mScaleYInterpolator == null) {
			return getDefaultInterpolator();
		}
		else {
			return mScaleYInterpolator;
		}
	}
	
	private Interpolator getOpacityInterpolator() {
		if (mOpacityInterpolator == null) {
			return getDefaultInterpolator();
		}
		else {
			return mOpacityInterpolator;
		}
	}
}
