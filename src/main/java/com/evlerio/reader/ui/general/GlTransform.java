/*
 * Base for a model placement: holds an opacity, while subclasses turn their own fields into a
 * matrix.
 */
package com.evlerio.reader.ui.general;

public abstract class GlTransform {
	// opacity range [0f, 1f]
	private float mOpacity;
	
	public GlTransform(float opacity) {
		mOpacity = opacity;
	}
	
	public float getOpacity() {
		return mOpacity;
	}
	
	public void setOpacity(float opacity) {
		mOpacity = opacity;
	}
	
	public abstract float[] getMatrix();
}
