/*
 * Adapts the parser's view layer to drawing on Android bitmaps: every interface callback except
 * getScreenBrightness does nothing, and that one returns 0. The page methods all act on the
 * current view of ZLApplication.Instance(), so that application and its view must exist first.
 */
package com.evlerio.kernel.mobilib;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ebook.parselib.ZLAndroidPaintContext;
import com.ebook.parselib.core.application.ZLApplication;
import com.ebook.parselib.core.view.ZLView;
import com.ebook.parselib.core.view.ZLViewEnums;
import com.ebook.parselib.core.view.ZLViewWidget;
import com.ebook.parselib.text.view.ZLTextPage;
import com.ebook.parselib.text.view.ZLTextView;

public class MobiZLViewWidget implements ZLViewWidget{
	
	public MobiZLViewWidget(){
		
	}
	
	@Override
	public void repaint() {
	}

	@Override
	public void reset() {

	}

	@Override
	public void startManualScrolling(int x, int y, ZLViewEnums.Direction direction) {

	}

	@Override
	public void scrollManuallyTo(int x, int y) {

	}

	@Override
	public void startAnimatedScrolling(ZLViewEnums.PageIndex pageIndex, ZLViewEnums.Direction direction,
			int animationSpeed) {

	}

	@Override
	public void startAnimatedScrolling(ZLViewEnums.PageIndex pageIndex, int x, int y,
			ZLViewEnums.Direction direction, int animationSpeed) {

	}

	@Override
	public void startAnimatedScrolling(int x, int y, int animationSpeed) {

	}

	@Override
	public void setScreenBrightness(int percent) {

	}

	@Override
	public int getScreenBrightness() {
		return 0;
	}
	
	public ZLTextPage getCurrentPage(){
		ZLTextPage pPage;
        // Assumes a current view exists and is a ZLTextView; the page returned is whichever page
        // that view holds now.
        ZLTextView pView = (ZLTextView) ZLApplication.Instance().getCurrentView();
        pPage = pView.myCurrentPage;
		return pPage;
	}
	
    /**
     * Computes layout for the given page in place through preparePaintInfo and returns the same
     * object; null means no view is current.
     */
    public ZLTextPage typesetting(Bitmap bmp, ZLTextPage page, int left, int top, int width, int height, int pagenum, int direction)
    {
		ZLView view = ZLApplication.Instance().getCurrentView();
		if (view == null) {
			return null;
		}
        ZLTextView textView = (ZLTextView) view;
        textView.preparePaintInfo(page);
        return page;
    }

	public void drawOnBitmap(Bitmap bmp, ZLViewEnums.PageIndex pageindex, int left, int top, int width, int height, int pagenum, int direction)
    {
		ZLView view = ZLApplication.Instance().getCurrentView();
		if (view == null) {			
			return;
		}
		// Painting goes to a canvas over the caller's bitmap, with left, top, width, height, page
		// number and direction passed into the geometry unchanged, and the view paints the page
		// chosen by pageindex.
		Canvas cavans = new Canvas(bmp);
        ZLAndroidPaintContext context = new ZLAndroidPaintContext(null, cavans, new ZLAndroidPaintContext.Geometry(left, top, width, height, pagenum, direction), 0);
    	view.paint(context, pageindex);
    }
	
}
