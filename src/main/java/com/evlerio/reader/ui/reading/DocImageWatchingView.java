package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.widget.FrameLayout;

public class DocImageWatchingView extends FrameLayout {
    public DocImageWatchingView(Context context) {
        super(context);
    }
}
