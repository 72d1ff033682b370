/*
 * LinearLayout whose setters accept a chapter id, index, price and cash totals but store none of
 * them; loadSubViewForServer always returns true, and prepareView only removes every child view.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChapterNotPurchasedContainerView extends LinearLayout {


    public ChapterNotPurchasedContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public boolean loadSubViewForServer() {
        return true;
    }

    public void setChapterID(String chapterId) {
    }

    public void setChapterIndex(long index) {
    }

    public void setPrice(int price) {
    }

    public void setTotalCash(int rmb, int dkcoin) {
    }

    public void prepareView() {
        removeAllViews();
    }
}
