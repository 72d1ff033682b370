/*
 * A 2D placement made of a centre point, a rotation in degrees, x and y scale and an opacity,
 * turned into a 4x4 matrix on request.
 */
package com.evlerio.reader.ui.general;

import android.opengl.Matrix;

public class GlTransform2d extends GlTransform {
	private final float[] mCenter;
	private final float mRotation;
	private final float mScaleX;
	private final float mScaleY;
	
	public GlTransform2d() {
		// Origin, no rotation, unit scale and full opacity.
		this(new float[] {0f, 0f, 0f}, 0f);
	}
	
	public GlTransform2d(float[] center, float rotation) {
		this(center, rotation, 1f, 1f);
	}
	
	public GlTransform2d(float[] center, float rotation, float scaleX, float scaleY) {
		this(center, rotation, scaleX, scaleY, 1f);
	}
	
	public GlTransform2d(float[] center, float rotation, float scaleX, float scaleY, float alpha) {
		super(alpha);
		mCenter = center.clone();
		mRotation = rotation;
		mScaleX = scaleX;
		mScaleY = scaleY;
	}
	
	/**
	 * Returns the array itself, not a copy.
	 */
	public float[] getCenter() {
		return mCenter;
	}
	
	public float getRotation() {
		return mRotation;
	}
	
	public float getScaleX() {
		return mScaleX;
	}
	
	public float getScaleY() {
		return mScaleY;
	}
	
	@Override
	public float[] getMatrix() {
		// Built fresh on each call; translateM, rotateM and scaleM each post-multiply, so a vertex
		// is scaled first, then rotated about the negative z axis, then moved to the centre. E.g.
		// centre (100, 50, 0), no rotation and scale 2 map vertex (1, 1) to (102, 52).
		float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, mCenter[0], mCenter[1], mCenter[2]);
        Matrix.rotateM(matrix, 0, mRotation, 0.0f, 0.0f, -1f);
        Matrix.scaleM(matrix, 0, mScaleX, mScaleY, 1f);
        return matrix;
	}
}
