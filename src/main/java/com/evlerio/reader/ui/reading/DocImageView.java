package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.widget.FrameLayout;

public class DocImageView extends FrameLayout {
    public DocImageView(Context context) {
        super(context);
    }
}
