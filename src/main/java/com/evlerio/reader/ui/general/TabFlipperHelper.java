/*
 * Keeps a TabBarView and a TabFlipperView in step. Flips and scrolls of the flipper select and
 * highlight the matching tab, and a tab the user selects moves the flipper to its page. Pages must
 * be added through addPage so that tab i and page i share an index. Tab colors come from
 * mTextColors, with [0] for normal and [1] for highlighted. mHighLightIndex remembers the
 * highlighted tab, so each update changes at most two tabs. A listener set with setOnFlipListener
 * receives flip and scroll events after the helper has handled them.
 */
package com.evlerio.reader.ui.general;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.TabBarView;

public class TabFlipperHelper {

	private final TabBarView mTabBarView;
	private final TabFlipperView mFlipperView;
	private final int[] mTextColors;
	private TabFlipperView.TabListener mListener;
	/**
	 * -1 means no tab is highlighted yet, so the first update has no previous tab to reset.
	 */
	private int mHighLightIndex = -1;
	
	public TabFlipperHelper(final TabBarView tabBarView, final TabFlipperView flipperView, int[] textColors) {

		mTabBarView = tabBarView;
		mFlipperView = flipperView;
		mTextColors = textColors;
		flipperView.setTabListener(new TabFlipperView.TabListener() {
			
			@Override
			public void onFlip(final int oldIndex, final int newIndex) {
				tabBarView.selectTab(newIndex);
				// The tab is selected first and then recolored without forcing, so a repeated flip
				// to the same index leaves the colors untouched.
				updateTabColor(newIndex, false);
				if (mListener != null) {
					mListener.onFlip(oldIndex, newIndex);
				}
			}

			@Override
			public void onScroll(float x, int index) {
				updateTabColor(index, false);
				if (mListener != null) {
					mListener.onScroll(x, index);
				}
			}
		});
		tabBarView.setSelectionChangeListener(new TabBarView.SelectionChangeListener() {
			
			@Override
			public void onTabSelectionChanging(int index, int nextIndex, boolean isSnapping) {
			}
			
			@Override
			public void onTabSelectionChanged(int previousIndex, int index, boolean programmatically) {
				// A programmatic selection follows a flip already made; only the user's selections move the flipper.
				if (programmatically) {
					return;
				}
				
				// If the flipper already shows that page, no flip event would fire, so the outside
				// listener is told directly.
				if (flipperView.getShowingChildIndex() != index) {
					flipperView.showChild(index);
				}
				else {
					if (mListener != null) {
						mListener.onFlip(previousIndex, index);
					}
				}
			}
		});
	}
	
	public void addPage(final View tab, final View page) {

		mTabBarView.addTabView(tab);
		mFlipperView.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void addPage(final TextView tab, final View page) {

		mTabBarView.addTabView(tab);
		// New tabs start in the normal color. The highlight color is applied later by
		// updateTabColor.
		if (mTextColors != null && mTextColors.length > 0) {
			tab.setTextColor(mTextColors[0]);
		}
		mFlipperView.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public void setShowingChild(int childIndex) {
		
		mFlipperView.showChild(childIndex);
		// Forcing repaints the highlight even when the index has not changed.
		updateTabColor(childIndex, true);
	}
	
	public void setOnFlipListener(final TabFlipperView.TabListener listener) {
		mListener = listener;
	}
	
	private void updateTabColor(int newHighLightIndex, boolean forced) {
		
		// Example: tab 0 is highlighted and a scroll reports index 2. Tab 0 goes back to
		// mTextColors[0] and is unselected, tab 2 gets mTextColors[1] and is selected, and
		// mHighLightIndex becomes 2.
		if (mHighLightIndex != newHighLightIndex || forced) {
			// With no tabs, or with mTextColors null, nothing changes and mHighLightIndex keeps
			// its old value.
			if (mTabBarView.getTabCount() > 0) {

				if (mTextColors != null) {
					if (mHighLightIndex >= 0) {
						View view = mTabBarView.getTabView(mHighLightIndex);
						if (view instanceof TextView) {
							((TextView)view).setTextColor(mTextColors[0]);
						}
						view.setSelected(false);
					}

					mHighLightIndex = newHighLightIndex;
					View view = mTabBarView.getTabView(mHighLightIndex);
					if (view instanceof TextView) {
						((TextView)view).setTextColor(mTextColors[1]);
					}
					view.setSelected(true);
				}
			}
		}
	}
}
