package com.norlatix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shows it is busy: while in progress it is disabled and shows "…" after its text.
 */
public class ProgressButton extends Button {
    private CharSequence mIdleText;
    private boolean mInProgress = false;

    public ProgressButton(Context context) {
        super(context);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startProgress() {
        if (mInProgress) {
            return;
        }
        mInProgress = true;
        mIdleText = getText();
        setEnabled(false);
        setText(mIdleText + "…");
    }

    public void stopProgress() {
        if (!mInProgress) {
            return;
        }
        mInProgress = false;
        setText(mIdleText);
        setEnabled(true);
    }

    public boolean isInProgress() {
        return mInProgress;
    }
}
