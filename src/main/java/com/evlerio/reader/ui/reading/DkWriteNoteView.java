package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.widget.ImageView;

/**
 * Shows a handwritten note saved for a page over that page.
 */
public class DkWriteNoteView extends ImageView {
    public DkWriteNoteView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }
}
