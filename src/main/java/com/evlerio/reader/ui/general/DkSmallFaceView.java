package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A small avatar (30 dip), beside a message or reply.
 */
public class DkSmallFaceView extends DkUserFaceView {
    public DkSmallFaceView(Context context, AttributeSet attrs) {
        super(context, attrs, ReaderUi.dip2px(context, 30f), ReaderUi.dip2px(context, 30f));
    }
}
