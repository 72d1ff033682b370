/*
 * Dialog that hosts a FootAnnotationView bubble filling the whole window without dimming, with
 * caller content placed in a LinearScrollView inside the bubble's center view. Callers set the
 * content with setChildView and then call show(rect) to place the bubble at that rectangle and
 * open the dialog. The bubble's own callback dismisses the dialog, a touch-down on the bubble view
 * hides it, and dismissal runs an optional callback.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.UiUtils;

/**
 * 书注的弹出框，内容放在 LinearScrollView 中显示
 */
public final class BookAnnotationDialogBox extends CancelableDialogBox {
    private Runnable mDismissCallback; //dismiss 回调

    private FootAnnotationView mBubbleFloatingView;

    private ViewGroup mCenterView;
    private LinearScrollView mContentScrollView;

    public BookAnnotationDialogBox(Context context) {
        super(context);

        // Given to the bubble so it can close the whole dialog.
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
        mBubbleFloatingView = new FootAnnotationView(context,callback);
        mBubbleFloatingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch-down reaching the full-screen bubble view hides it and consumes the
                // event; other actions pass through.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mBubbleFloatingView.hide();
                    return true;
                }
                return false;
            }
        });
        mCenterView = (ViewGroup) mBubbleFloatingView.getCenterView();
        mBubbleFloatingView.setVerticalOffset(UiUtils.dip2px(getContext(), 10.0f));
        // A dim amount of 0 leaves the page behind undimmed.
        setDimAmount(0.0f);
        setContentView(mBubbleFloatingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a new scroll view on every call and replaces the center view's children. Content
     * taller than a third of the screen caps the scroll view at that height: on a 1200px screen,
     * 500px of content gets 400px and scrolls, while 300px simply wraps.
     */
    public void setChildView(View view, int width, int height, boolean scrollSensitive) {
        mContentScrollView = new LinearScrollView(getContext());
        mContentScrollView.setFadingEdgeLength(0);
        mContentScrollView.setClipChildren(true);
        mContentScrollView.setBackgroundColor(Color.TRANSPARENT);
        mContentScrollView.setPadding(0, 0, PublicFunc.dip2px(getContext(), 20.0f), 0);
        mContentScrollView.setOrientation(LinearLayout.VERTICAL);
        mContentScrollView.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The caller's scrollSensitive flag is applied to the added child.
        mContentScrollView.setScrollSensitive(view, scrollSensitive);

        mCenterView.removeAllViews();
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        if (height > displayMetrics.heightPixels / 3) {
            mCenterView.addView(mContentScrollView, ViewGroup.LayoutParams.WRAP_CONTENT, displayMetrics.heightPixels / 3);
        } else {
            mCenterView.addView(mContentScrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void show(Rect rect) {
        // The bubble is repositioned on every call, but the dialog is shown only if not already
        // showing, so calling again moves an open bubble.
        mBubbleFloatingView.show(rect);
        if (!isShowing()) {
            show();
        }
    }

    public void setDismissCallBack(Runnable callback) {
        mDismissCallback = callback;
    }

    @Override
    public void dismiss() {
        // The callback runs after the base dismiss, including when the dismissal came from the
        // bubble's own callback.
        super.dismiss();
        if (mDismissCallback != null) {
            mDismissCallback.run();
        }
    }
}
