/*
 * An image placed on a page, with its size, scale, rotation, source region and active state; its
 * original and placed bitmaps are returned as Futures, each call also taking a continuation.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evlerio.core.sys.ParamRunnable;

import java.util.concurrent.Future;

public interface Picture {
	public int getWidth();
	public int getHeight();
	public float getScaleX();
	public float getScaleY();
	public float getRotation();
	public Rect getSourceRegion();
	public boolean isActive();

	public ImageContent getImageContent();
	public Future<Bitmap> getOriginalBitmap(ParamRunnable<Bitmap> continuation);
	public Future<Bitmap> getPictureBitmap(ParamRunnable<Bitmap> continuation);
}
