/*
 * A FlipperView whose scroller places itself one step after the default scroll order and ignores
 * the horizontal scroll value, always reporting a scale of 1.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.util.AttributeSet;

import com.evlerio.reader.ui.general.FlipperView;

public class FileExplorerFlipperView extends FlipperView {

    public FileExplorerFlipperView(Context context) {
        this(context, null);
    }

    public FileExplorerFlipperView(Context context, AttributeSet attrs) {
       super(context, attrs);
    }
    
    @Override
    protected Scroller newScroller() {
        return new Scroller() {
            @Override
            protected int getScrollOrder() {
                return super.getScrollOrder() + 1;
            }

            @Override
            protected float scaleOfScrollX(float value) {
                // The input value is ignored, so horizontal scrolling is never scaled down.
                return 1;
            }
        };
    }
}
