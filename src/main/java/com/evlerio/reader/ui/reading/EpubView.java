package com.evlerio.reader.ui.reading;

import android.content.Context;

public class EpubView extends ReadingView {
    public EpubView(Context context, ReadingController controller) {
        super(context, controller);
    }
}
