package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BookshelfItemView extends FrameLayout {
    public BookshelfItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
