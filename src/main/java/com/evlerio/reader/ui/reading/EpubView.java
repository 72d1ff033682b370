package com.evlerio.reader.ui.reading;

import android.content.Context;

/**
 * The reading view of Epub books.
 */
public class EpubView extends ReadingView {
    public EpubView(Context context, ReadingController controller) {
        super(context, controller);
    }

    @Override
    protected DocFlowPagesView newFlowPagesView(Context context) {
        return new EpubPagesView(context);
    }
}
