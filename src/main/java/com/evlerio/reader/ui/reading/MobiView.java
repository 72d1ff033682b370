package com.evlerio.reader.ui.reading;

import android.content.Context;

public class MobiView extends ReadingView {
    public MobiView(Context context, ReadingController controller) {
        super(context, controller);
    }
}
