package com.evlerio.reader.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.sys.Optional;

/**
 * A frame that lays its content out under the system's status bar: while the status bar is
 * shown, the content keeps clear of it (a top padding of the bar's height).
 */
public class DkDecorView extends FrameLayout {
    private View mContentView = null;
    private boolean mShowStatusBar = false;

    public DkDecorView(Context context) {
        super(context);
    }

    /**
     * Replaces the content view (the first child), keeping views added on top of it.
     */
    public void setContentView(View view) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = view;
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            addView(view, 0, lp);
        }
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Whether the content keeps clear of the status bar; an unset value keeps the current choice.
     */
    public void setShowStatusBar(Optional<Boolean> show) {
        if (show == null || !show.hasValue()) {
            return;
        }
        mShowStatusBar = show.getValue();
        setPadding(getPaddingLeft(), mShowStatusBar ? statusBarHeight() : 0, getPaddingRight(), getPaddingBottom());
    }

    public boolean getShowStatusBar() {
        return mShowStatusBar;
    }

    private int statusBarHeight() {
        final Resources res = getResources();
        final int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
