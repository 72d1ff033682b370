/*
 * Text block that measures and lays itself out lazily and caches the result. Setters that affect
 * size clear both stages only when the value really changes; measured size getters run doMeasure
 * on demand, and render runs measure, then layout, then doRender. doMeasure reports its result
 * through setMeasuredSize. A color change leaves measure and layout valid.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;
import android.graphics.Rect;

public abstract class RichTextBlock {
	protected abstract void doMeasure();
	
	protected abstract void doLayout();
	
	protected abstract void doRender(Bitmap bmp, Rect bounds);
	
	/**
	 * Layout is never valid while measure is invalid, since requestMeasure clears both flags
	 * together.
	 */
	private boolean mMeasureValid;
	private boolean mLayoutValid;
	private int mMaxWidth;
	private int mMeasuredWidth;
	private int mMeasuredHeight;
	private float mLineGap;
	private float mParaSpacing;
	private float mTabStop;
	private float mFirstLineIndent;
	private int mTextSize;
	private int mTextColor;
	
	{
		mMeasureValid = false;
		mLayoutValid = false;
		mMaxWidth = 0;
		mMeasuredWidth = 0;
		mMeasuredHeight = 0;
		// Defaults: a 1.2 line gap, a tab stop of 4, text size 12 and color 0.
		mLineGap = 1.2f;
		mParaSpacing = 0.0f;
		mTabStop = 4.0f;
		mFirstLineIndent = 0.0f;
		mTextSize = 12;
		mTextColor = 0;
	}
	
	public int getMaxWidth() {
		return mMaxWidth;
	}
	
	/**
	 * Setting the same width again keeps the cached measure and layout.
	 */
	public void setMaxWidth(int value) {
		if (mMaxWidth != value) {
			mMaxWidth = value;
			requestMeasure();
		}
	}
	
	/**
	 * Returns the last value passed to setMeasuredSize, which stays 0 if doMeasure never calls it.
	 */
	public int getMeasuredWidth() {
		ensureMeasureValid();
		return mMeasuredWidth;
	}
	
	public int getMeasuredHeight() {
		ensureMeasureValid();
		return mMeasuredHeight;
	}

	public float getLineGap() {
		return mLineGap;
	}

	public void setLineGap(float value) {
		if (mLineGap != value) {
			mLineGap = value;
			requestMeasure();
		}
	}

	public float getParaSpacing() {
		return mParaSpacing;
	}

	public void setParaSpacing(float value) {
		if (mParaSpacing != value) {
			mParaSpacing = value;
			requestMeasure();
		}
	}
	
	public float getTabStop() {
		return mTabStop;
	}

	public void setTabStop(float value) {
		if (mTabStop != value) {
			mTabStop = value;
			requestMeasure();
		}
	}
	
	public float getFirstLineIndent() {
		return mFirstLineIndent;
	}

	public void setFirstLineIndent(float value) {
		if (mFirstLineIndent != value) {
			mFirstLineIndent = value;
			requestMeasure();
		}
	}
	
	/**
	 * The int size is returned widened to float.
	 */
	public float getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int value) {
		if (mTextSize != value) {
			mTextSize = value;
			requestMeasure();
		}
	}
	
	public int getTextColor() {
		return mTextColor;
	}

	/**
	 * Unlike the other setters, this one does not clear measure or layout.
	 */
	public void setTextColor(int value) {
		mTextColor = value;
	}
	
	/**
	 * Layout and measure are brought up to date before doRender, so subclasses can rely on both in
	 * doRender.
	 */
	public void render(Bitmap bmp, Rect bounds) {
		ensureLayoutValid();
		doRender(bmp, bounds);
	}
	
	/**
	 * Measure always runs first, so doLayout can use the measured size.
	 */
	private void ensureLayoutValid() {
		ensureMeasureValid();
		if (!mLayoutValid) {
			doLayout();
			mLayoutValid = true;
		}
	}

	private void ensureMeasureValid() {
		if (!mMeasureValid) {
			doMeasure();
			mMeasureValid = true;
		}
	}
	
	private void requestMeasure() {
		mMeasureValid = false;
		mLayoutValid = false;
	}
	
	/**
	 * Called from doMeasure to record the result the getters return.
	 */
	protected void setMeasuredSize(int width, int height) {
		mMeasuredWidth = width;
		mMeasuredHeight = height;
	}
}
