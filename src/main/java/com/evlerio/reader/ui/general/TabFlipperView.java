/*
 * A FlipperView with tab behavior: every child after the first is wrapped in an invisible
 * TabStubView placeholder, which is swapped for the real view when a flip lands on it. The
 * constructor installs its own scroll and flip listeners on the superclass. The overridden setters
 * only store outside listeners, which these internal listeners forward to, so callers cannot
 * replace the internal ones. On a settled scroll the TabListener gets the viewport center as a
 * fraction of the content width, plus the index of the visible child nearest that center.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;

public class TabFlipperView extends FlipperView {
	
	public interface TabListener extends FlipperView.OnFlipListener {
		public void onScroll(float x, int index);
	}
	
	private TabListener mListener;

	public TabFlipperView(final Context context) {
		this(context, null);
	}

	private Scrollable.OnScrollListener mOnScrollListener = null;
	private FlipperView.OnFlipListener mOnFlipListener = null;
	
	public TabFlipperView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(new Scrollable.OnScrollListener() {
			@Override
			public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldScrollState, Scrollable.ScrollState newScrollState) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, oldScrollState, newScrollState);
				}
			}
			
			@Override
			public void onScroll(Scrollable view, boolean settled) {
				// Only settled scrolls are reported to the tab listener. Every scroll still
				// reaches the outside scroll listener below.
				if (settled && mListener != null) {
					int index = 0;
					Integer[] is = getVisiableViewIndex();
					
					// With no visible child the reported index stays 0.
					if (is.length > 0) {
						index = is[0];
						// Compares how far the centers of the first and last visible children are
						// from the viewport center, and ties go to the last. Example: centers 100
						// and 500 with a viewport center of 320 give distances 220 and 180, so the
						// last child is picked.
						if (Math.abs((getChildAt(is[0]).getLeft() + getChildAt(is[0]).getRight()) / 2 - getViewportBounds().centerX()) >= Math.abs((getChildAt(is[is.length - 1]).getLeft() + getChildAt(is[is.length - 1]).getRight()) / 2 - getViewportBounds().centerX())) {
							index = is[is.length - 1];
						}
					}
					
					// Float division: a viewport center of 540 with a content width of 2160
					// reports 0.25.
					mListener.onScroll(1.0f * getViewportBounds().centerX() / getContentWidth(), index);
				}
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, settled);
				}
			}
		});
		super.setOnFlipListener(new FlipperView.OnFlipListener() {
			@Override
			public void onFlip(final int oldIndex, final int newIndex) {

				// Inflating starts the swap to the real page. The swap itself happens in the
				// Runnable given to UiUtils.fadeViewOut, so the listeners called next may still
				// find the stub at newIndex.
				final View view = getChildAt(newIndex);
				if (view instanceof TabStubView) {
					((TabStubView)view).inflate();
				}
				
				if (mListener != null) {
					mListener.onFlip(oldIndex, newIndex);
				}
				
				if (mOnFlipListener != null) {
					mOnFlipListener.onFlip(oldIndex, newIndex);
				}
			}
		});
	}
	
	public void setTabListener(final TabListener listener) {
		mListener = listener;
	}

	@Override
	public void addView(final View child, final ViewGroup.LayoutParams params) {

		// The first child is added as is, so the page shown at first is real. Later pages stay
		// stubs until they are flipped to.
		if (getChildCount() > 0) {
			super.addView(new TabStubView(getContext(), child), params);
		}
		else {
			super.addView(child, params);
		}
	}
	
	@Override
	public void setOnFlipListener(FlipperView.OnFlipListener listener) {
		
		mOnFlipListener = listener;
	}
	
	@Override
	public void setOnScrollListener(Scrollable.OnScrollListener listener) {
		
		mOnScrollListener = listener;
	}

	private final class TabStubView extends View {
		
		private View mLayoutView;

		public TabStubView(final Context context, final View layoutView) {

			this(context);

			mLayoutView = layoutView;
		}
		
		public TabStubView(final Context context) {

			this(context, (AttributeSet)null);
		}
		
		public TabStubView(final Context context, final AttributeSet attrs) {
			
			super(context, attrs);
			
			initialize(context);
		}
		
		public View inflate() {

			View view = null;
			
			final ViewParent parent = getParent();
			// Returns null when the stub has no ViewGroup parent or no view to swap in.
			if (parent != null && parent instanceof ViewGroup && mLayoutView != null) {
				
				final ViewGroup group = (ViewGroup)parent;
				// The slot is read before removal so the real view takes the stub's position.
				final int index = group.indexOfChild(this);
				
				UiUtils.fadeViewOut(this, new Runnable() {
					@Override
					public void run() {
						group.removeViewInLayout(TabStubView.this);
						// The stub's own layout params, set when it was added, are passed on to
						// the real view.
						final ViewGroup.LayoutParams params = getLayoutParams();
						if (params != null) {
							group.addView(mLayoutView, index, params);
						}
						else {
							group.addView(mLayoutView, index);
						}
					}
				});
				
				view = mLayoutView;
			}
			
			return view;
		}
		
		public void setLayoutView(View layout) {
			mLayoutView = layout;
		}
		
		private void initialize(final Context context) {

			// Stubs stay invisible and draw nothing. The empty draw overrides below back this up.
			setVisibility(View.INVISIBLE);
			setWillNotDraw(true);
		}
		
		@Override
		protected void dispatchDraw(final Canvas canvas) {
		}

		@Override
		public void draw(final Canvas canvas) {
		}
	}
}
