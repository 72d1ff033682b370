/*
 * Declares the operations of a handwriting note view: turning handwriting on and off, eraser mode
 * and stroke width, drawing a slide and handwriting bitmap as background, clearing, and exporting
 * the note as a bitmap.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Bitmap;

import java.io.IOException;

public interface WriteViewInterface {
	public void setRubberEnable(boolean rubberEnable);

	public void setHandwrittenStrokeWidth(StrokeWidth width);

	/**
	 * 切换为手写状态
	 */
	public void startHandwritten();

	public void stopHandwritten();

	/**
	 * 获取手写笔记的图片
	 */
	public Bitmap getWriteNoteViewBitmap() throws IOException;

	public boolean hasWriteNote();

	public void clearPanel();

	public void drawBackGround(Bitmap currentSlide, Bitmap WriteBitmap);

	public void clearHandwrittenPanel();

	public enum StrokeWidth {
		Light, Normal, Thick;

	}
	
}
