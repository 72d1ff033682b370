/*
 * Creates an ARGB_8888 bitmap sized from the layout's page width and height, then asks a
 * MobiZLViewWidget to draw the current page onto it.
 */
package com.evlerio.reader.domain.document.mobi;

import android.graphics.Bitmap;

import com.evlerio.kernel.mobilib.MobiZLViewWidget;
import com.ebook.parselib.core.view.ZLViewEnums;

public class MobiViewPlugin {
    MobiZLViewWidget mobiZLViewWidget = new MobiZLViewWidget();

    public void test(MobiLayoutParams mobiLayoutParams){
        int h = mobiLayoutParams.mPageHeight;
        int w = mobiLayoutParams.mPageWidth;
        Bitmap bitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
        mobiZLViewWidget.drawOnBitmap(bitmap, ZLViewEnums.PageIndex.current, w, h, w, h, 0, 0);

    }
}
