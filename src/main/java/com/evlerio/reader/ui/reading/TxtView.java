package com.evlerio.reader.ui.reading;

import android.content.Context;

/**
 * The reading view of Txt books: flowing pages.
 */
public class TxtView extends ReadingView {
    public TxtView(Context context, ReadingController controller) {
        super(context, controller);
    }
}
