/*
 * Forwards each library call to a static DkPdfNative method, passing itself as the first argument.
 */
package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkNative;

public class DkPdfLib extends DkNative {
	public boolean initialize(String path) {return DkPdfNative.initialize(this, path);}
	public void registerFont(String name, String path, double aspectRatio) {DkPdfNative.registerFont(this, name, path, aspectRatio);}
	/**
	 * Passes an aspect ratio of 0.0. Because this overload is final, it always reaches whatever
	 * three-argument version a subclass overrides.
	 */
	public final void registerFont(String name, String path) {registerFont(name, path, 0.0);}
	public void setUseBookStyle(boolean bUseBookStyle) {DkPdfNative.setUseBookStyle(this, bUseBookStyle);}
	public DkpBook openBook(String path) {return DkPdfNative.openBook(this, path);}
	public void setDeviceParams(int mTextDPI) {DkPdfNative.setDeviceParams(this, mTextDPI);}
	
	protected void closeBook(DkpBook book) {DkPdfNative.closeBook(this, book);}
}
