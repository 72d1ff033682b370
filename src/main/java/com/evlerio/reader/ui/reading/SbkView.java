package com.evlerio.reader.ui.reading;

import android.content.Context;

public class SbkView extends ReadingView {
    public SbkView(Context context, ReadingController controller) {
        super(context, controller);
    }
}
