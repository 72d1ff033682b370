/*
 * A zoomable view that shows one tag view hanging from a chain drawable. The tag sits inside a
 * frame whose top padding makes room for the chain. The frame works out the chain's size while
 * measuring and draws it behind the tag. The chain reaches from the tag's vertical middle up past
 * the frame's top into the vertical overscroll area, which turning off clipping allows.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.ZoomView;

public class HangTagView extends ZoomView {
	private Drawable mChainDrawable = null;
	private View mTagView = null;
	/**
	 * Chain size is set in the frame's onMeasure and read in its draw; it is zero when there is
	 * nothing to draw.
	 */
	private int mChainWidth = 0;
	private int mChainHeight = 0;
	private final ViewGroup mTagFrameView = new TagFrameView(getContext());
	
	public HangTagView(Context context) {
		this(context, null);
	}
	
	public HangTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addView(mTagFrameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setHorizontalOverScrollMode(Scrollable.OverScrollMode.NEVER);
		setVerticalOverScrollMode(Scrollable.OverScrollMode.ALWAYS);
		setThumbEnabled(false);
		setClipChildren(false);
		setClipToPadding(false);
	}
	
	public void setTagChainDrawable(Drawable drawable) {
		mChainDrawable = drawable;
		// Relayout so the frame recomputes the chain size and padding.
		requestLayout();
	}
	
	public void setTagDrawable(int res) {
		// The tag becomes a plain image view with wrap-content size.
		Drawable drawable = getResources().getDrawable(res);
		if (drawable != null) {
			ImageView tagView = new ImageView(getContext());
			tagView.setImageDrawable(drawable);
			setTagView(tagView, null);
		}
	}
	
	/**
	 * The view replaces whatever the frame held, the same view included (so its params can change).
	 * A null view leaves the frame empty.
	 */
	public void setTagView(View view, FrameLayout.LayoutParams params) {
		if (mTagView != view) {
			mTagView = view;
		}
		mTagFrameView.removeAllViews();
		if (mTagView != null) {
			FrameLayout.LayoutParams params2 = params != null ? params : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mTagFrameView.addView(mTagView, params2);
		}
	}
	
	private class TagFrameView extends FrameLayout {

		public TagFrameView(Context context) {
			super(context);
			// Without this, a frame with nothing of its own to draw can have its draw skipped, and
			// the chain would never appear.
			this.setWillNotDraw(false);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			if (mTagView != null && mChainDrawable != null) {
				mChainWidth = mChainDrawable.getIntrinsicWidth();
				// The first pass gives the tag's height; the padding is then set and the frame
				// measured again so the padding counts. E.g. chain 40 high, tag 100 high and
				// overscroll 60 give 40 + 50 + 60 = 150.
				mChainHeight = mChainDrawable.getIntrinsicHeight() + mTagView.getMeasuredHeight() / 2 + getMaxOverScrollHeight();
				this.setPadding(0, mChainDrawable.getIntrinsicHeight(), 0, 0);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else {
				mChainWidth = 0;
				mChainHeight = 0;
			}
		}
		
		@Override
		public void draw(Canvas canvas) {
			if (mChainDrawable != null && mTagView != null) {
				if (mChainWidth > 0 && mChainHeight > 0) {
					// Continuing the example, with padding 40 the tag spans 40..140, so minY = 90
					// - 150 = -60. The chain then covers -60..90: from 60 px above the frame down
					// to the tag's middle.
					int minY = (mTagView.getTop() + mTagView.getBottom()) / 2 - mChainHeight;
					int minX = (getWidth() - mChainWidth) / 2;
					mChainDrawable.setBounds(minX, minY, minX + mChainWidth, minY + mChainHeight);
					mChainDrawable.draw(canvas);
				}
			}
			// Drawn after the chain, so the tag covers the chain's lower half.
			super.draw(canvas);
		}
	}

}
