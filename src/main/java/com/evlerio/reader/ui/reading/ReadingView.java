package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.widget.FrameLayout;

public class ReadingView extends FrameLayout {
    public ReadingView(Context context, ReadingController controller) {
        super(context);
    }
}
