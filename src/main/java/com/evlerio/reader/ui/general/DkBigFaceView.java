package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A large avatar (60 dip), heading a user's card.
 */
public class DkBigFaceView extends DkUserFaceView {
    public DkBigFaceView(Context context, AttributeSet attrs) {
        super(context, attrs, ReaderUi.dip2px(context, 60f), ReaderUi.dip2px(context, 60f));
    }
}
