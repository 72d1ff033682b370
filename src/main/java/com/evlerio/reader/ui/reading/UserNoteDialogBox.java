/*
 * Shows a note inside an undimmed dialog whose whole content is a bubble floating view with arrows
 * that point at a target rectangle. Callers first place a note view with setChildView, which wraps
 * it in a scroll view in the bubble's center, then call show(Rect). A press that reaches the
 * bubble view's touch listener dismisses the dialog, and each dismiss runs the optional dismiss
 * callback.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.LinearScrollView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.BubbleFloatingView;
import com.evlerio.readercore.R;

/**
 * 划线后，用户点击划线所显示的笔记对话框。
 * 内容过高时可以滑动。
 */
public class UserNoteDialogBox extends CancelableDialogBox {
	private BubbleFloatingView mBubbleFloatingView;

	private ViewGroup mCenterView;

    private Runnable mDismissCallback;

    private LinearScrollView mContentScrollView;
    private final ReadingFeature mReadingFeature;

	public UserNoteDialogBox(
			Context context,
            ReadingFeature readingFeature) {
		super(context);
        mReadingFeature = readingFeature;

		LayoutInflater inflater = LayoutInflater.from(context);
		mBubbleFloatingView = (BubbleFloatingView) inflater.inflate(
				R.layout.general__bubble_floating_view,
				null);

        // ACTION_DOWN is consumed and dismisses at once; other actions return false and are not
        // claimed.
        mBubbleFloatingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						dismiss();
						return true;
				}

				return false;
			}
		});

		mBubbleFloatingView.setCenterViewResource(R.layout.reading__note_view);
		mCenterView = (ViewGroup) mBubbleFloatingView.getCenterView();
        mCenterView.setBackgroundResource(
                R.drawable.reading__shared__floating_background1);

		// The same 8dp of shadow goes on all four sides of the center view, e.g. 16 px at density
		// 2.
		int offset = UiUtils.dip2px(getContext(), 8);
		mBubbleFloatingView.setCenterViewShadow(offset, offset, offset, offset);
        mBubbleFloatingView.setUpArrow(
                R.drawable.reading__shared__floating_top_pointer1);
        mBubbleFloatingView.setDownArrow(
                R.drawable.reading__shared__floating_bottom_pointer1);

		setDimAmount(0f);
		setContentView(mBubbleFloatingView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public UserNoteDialogBox(
			Context context,
            View.OnClickListener clickListener,
            ReadingFeature readingFeature) {
		this(context, readingFeature);
		// Clicks on the center view go to the given listener instead of dismissing through the
		// bubble.
		mCenterView.setOnClickListener(clickListener);
	}

	/**
	 * 自己构建中心视图
	 * @param view: 中心视图
	 */
	public void setChildView(View view, int width, int height,
			boolean isHorizontalExclusive) {
		// A new scroll view is built on every call; removeAllViews below drops the previous one,
		// so the center holds one child at a time.
		mContentScrollView = new LinearScrollView(getContext());
        mContentScrollView.setFadingEdgeLength(0);
        mContentScrollView.setClipChildren(true);
        mContentScrollView.setBackgroundColor(Color.TRANSPARENT);
		mContentScrollView.setPadding(0
				,0
				, UiUtils.dip2px(getContext(), 8)
				,0);

        // The center view gets 25dp padding except 17dp on the right, where the scroll view adds
        // its own 8dp, giving 25dp beside the text as well.
        int padding = UiUtils.dip2px(getContext(), 25);
        mCenterView.setPadding(padding
				,padding
				,UiUtils.dip2px(getContext(), 17)
				,padding);

		mContentScrollView.setOrientation(LinearLayout.VERTICAL);
		mContentScrollView.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
		mContentScrollView.setScrollSensitive(view,
				isHorizontalExclusive);

		mCenterView.removeAllViews();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int maxHeight = dm.heightPixels/3;
		// Content taller than a third of the screen gets a scroll window of exactly that height:
		// on a 1920 px screen the cap is 640, so a 900 px note scrolls within 640 px while a 500
		// px note is shown whole.
		if (height > maxHeight) {
			mCenterView.addView(mContentScrollView
							, FrameLayout.LayoutParams.WRAP_CONTENT
							, dm.heightPixels/3);
		}else{
			mCenterView.addView(mContentScrollView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	public void show(Rect targetRect) {
        int gap = UiUtils.dip2px(getContext(), 2);
        // The rectangle passed to the bubble is 2dp taller on each side, e.g. 4 px at density 2;
        // the caller's Rect is changed in place.
        targetRect.top -= gap;
        targetRect.bottom += gap;
        mBubbleFloatingView.show(new Rect[]{targetRect}, true,
                UiUtils.getScaledDuration(2));
		// Calling show again while open only moves the bubble, without reopening the dialog.
		if (!isShowing()) {
			show();
		}
	}

    public void setDismissCallBack(Runnable runnable) {
        mDismissCallback = runnable;
    }

	@Override
	public void dismiss() {
		super.dismiss();

        // The callback runs after the base dismiss on every call, even when the dialog was already
        // closed.
        if (mDismissCallback != null) {
            mDismissCallback.run();
        }
	}
}
