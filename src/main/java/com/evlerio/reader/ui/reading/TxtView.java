package com.evlerio.reader.ui.reading;

import android.content.Context;

public class TxtView extends ReadingView {
    public TxtView(Context context, ReadingController controller) {
        super(context, controller);
    }
}
