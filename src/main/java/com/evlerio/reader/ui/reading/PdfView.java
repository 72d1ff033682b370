package com.evlerio.reader.ui.reading;

import android.content.Context;

public class PdfView extends ReadingView {
    public PdfView(Context context, ReadingController controller) {
        super(context, controller);
    }
}
