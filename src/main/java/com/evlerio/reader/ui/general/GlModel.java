/*
 * Base for an OpenGL-drawn object whose lifecycle a view drives: rebuild stores a copy of the
 * world matrix and marks the model built, destroy clears that mark, and draw does nothing until a
 * build has happened. Subclasses supply the three do-methods and read the matrices and alpha set
 * before each draw.
 */
package com.evlerio.reader.ui.general;

import android.opengl.Matrix;

public abstract class GlModel {
	private boolean mHasBuilt = false;
	private float[] mWorldMatrix = new float[16];
    private float[] mLocalMatrix = new float[16];
    private float mAlpha = 1f;
    
    public float getAlpha() {
    	return mAlpha;
    }
    
    public void setAlpha(float alpha) {
    	mAlpha = alpha;
    }
    
    /**
     * Returns the array itself, not a copy, so writes to it change this model.
     */
    public float[] getWorldMatrix() {
    	return mWorldMatrix;
    }
    
    public float[] getLocalMatrix() {
    	return mLocalMatrix;
    }
    
    public void setLocalMatrix(float[] matrix) {
    	mLocalMatrix = matrix.clone();
    }
    
    public boolean hasBuilt() {
    	return mHasBuilt;
    }
    
    protected abstract void doRebuild();
    protected abstract void doDestroy();
    protected abstract void doDraw();
    
    public GlModel() {
    	Matrix.setIdentityM(mWorldMatrix, 0);
    	Matrix.setIdentityM(mLocalMatrix, 0);
    }
    
    protected void rebuild(float[] worldMatrix) {
    	// Cloned so later changes to the caller's array cannot reach this model.
    	mWorldMatrix = worldMatrix.clone();
    	doRebuild();
    	mHasBuilt = true;
    }
    
    protected void destroy() {
    	doDestroy();
    	mHasBuilt = false;
    }
    
    protected void draw() {
    	if (!mHasBuilt) {
    		return;
    	}
    	doDraw();
    }
}
