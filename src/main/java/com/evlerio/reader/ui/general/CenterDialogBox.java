package com.evlerio.reader.ui.general;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;

/**
 * A dialog centred on the screen with side margins; on large (HD) screens subclasses may size
 * it themselves in {@link #initHdContent}.
 */
public class CenterDialogBox extends CancelableDialogBox {
    private Integer mContentBackgroundColor = null;

    public CenterDialogBox(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (view == null) {
            super.setContentView(null, params);
            return;
        }
        final FrameLayout.LayoutParams lp;
        if (params instanceof FrameLayout.LayoutParams) {
            lp = (FrameLayout.LayoutParams) params;
        } else if (params != null) {
            lp = new FrameLayout.LayoutParams(params);
        } else {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = Gravity.CENTER;
        final int margin = UiUtils.dip2px(getContext(), 30);
        lp.setMargins(margin, margin, margin, margin);
        if (ReaderEnv.get() != null && ReaderEnv.get().forHd() && getDecorView() instanceof FrameLayout) {
            initHdContent((FrameLayout) getDecorView(), lp);
        }
        super.setContentView(view, lp);
        applyContentBackground();
    }

    /** The edit box that has the focus in the dialog; null when none. */
    public android.widget.EditText getFocusedEditText() {
        final View content = getContentView();
        final View focused = content == null ? null : content.findFocus();
        return focused instanceof android.widget.EditText ? (android.widget.EditText) focused : null;
    }

    /** Paints the content (now and any later content) on a rounded card of the given color. */
    public void setContentBackgroundColor(int color) {
        mContentBackgroundColor = color;
        applyContentBackground();
    }

    private void applyContentBackground() {
        final View content = getContentView();
        if (content == null || mContentBackgroundColor == null) {
            return;
        }
        final android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(mContentBackgroundColor);
        bg.setCornerRadius(UiUtils.dip2px(getContext(), 6));
        content.setBackground(bg);
    }

    /**
     * Sizes the content on a large screen; by default it keeps the phone layout.
     */
    protected void initHdContent(FrameLayout contentContainer, FrameLayout.LayoutParams contentParams) {
    }
}
