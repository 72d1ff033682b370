package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The avatar of lists (40 dip).
 */
public class DkGeneralFaceView extends DkUserFaceView {
    public DkGeneralFaceView(Context context, AttributeSet attrs) {
        super(context, attrs, ReaderUi.dip2px(context, 40f), ReaderUi.dip2px(context, 40f));
    }
}
