package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkNative;

/**
 * Subclasses that override the three-argument registerFont also change this form, since it only
 * delegates with an aspect ratio of 0.0.
 */
public class DkPdfLib extends DkNative {
	public native boolean initialize(String path);
	public native void registerFont(String name, String path, double aspectRatio);
	public final void registerFont(String name, String path) {registerFont(name, path, 0.0);}
	public native void setUseBookStyle(boolean bUseBookStyle);
	public native DkpBook openBook(String path);
	public native void setDeviceParams(int mTextDPI);
	
	protected native void closeBook(DkpBook book);
}
