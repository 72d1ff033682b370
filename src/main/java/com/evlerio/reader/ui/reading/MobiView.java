package com.evlerio.reader.ui.reading;

import android.content.Context;

/**
 * The reading view of Mobi books: flowing pages.
 */
public class MobiView extends ReadingView {
    public MobiView(Context context, ReadingController controller) {
        super(context, controller);
    }
}
