package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages under a row of tabs: tapping a tab (while tabs are enabled) shows its page, and the
 * listener hears which tab is selected.
 */
public class DKPagerView extends LinearLayout {
    public interface OnSelectChangedListener {
        void onSelectChanged(int newIndex);
    }

    private final LinearLayout mTabsView;
    private final FrameLayout mPagesView;
    private final View mTitleBottomLine;
    private final ArrayList<String> mTitles = new ArrayList<>();
    private final ArrayList<Integer> mCountHints = new ArrayList<>();
    private final ArrayList<TextView> mTabs = new ArrayList<>();
    private final ArrayList<View> mPages = new ArrayList<>();
    private OnSelectChangedListener mListener = null;
    private boolean mTabEnabled = true;
    private int mSelected = -1;

    public DKPagerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mTabsView = new LinearLayout(context);
        mTabsView.setOrientation(HORIZONTAL);
        addView(mTabsView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dip2px(context, 44)));
        mTitleBottomLine = new View(context);
        mTitleBottomLine.setBackgroundColor(0x1a000000);
        addView(mTitleBottomLine, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, UiUtils.dip2px(context, 0.5f))));
        mPagesView = new FrameLayout(context);
        addView(mPagesView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setOnSelectChangedListener(OnSelectChangedListener listener) {
        mListener = listener;
    }

    public void setTabTitles(List<String> titles) {
        mTabsView.removeAllViews();
        mTabs.clear();
        mTitles.clear();
        mTitles.addAll(titles);
        while (mCountHints.size() < titles.size()) {
            mCountHints.add(0);
        }
        for (int i = 0; i < titles.size(); ++i) {
            final int index = i;
            final TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTabEnabled) {
                        select(index);
                    }
                }
            });
            mTabs.add(tab);
            mTabsView.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        refreshTabs();
    }

    public void setTabViews(List<View> views) {
        mPagesView.removeAllViews();
        mPages.clear();
        for (View view : views) {
            mPages.add(view);
            mPagesView.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        select(mSelected < 0 ? 0 : Math.min(mSelected, mPages.size() - 1));
    }

    /**
     * Whether tapping the tabs switches pages (off while a page is being edited).
     */
    public void setTabEnabled(boolean enabled) {
        mTabEnabled = enabled;
        for (TextView tab : mTabs) {
            tab.setEnabled(enabled);
        }
    }

    public int getSelectedIndex() {
        return mSelected;
    }

    public void select(int index) {
        if (index < 0 || index >= mPages.size()) {
            return;
        }
        final boolean changed = index != mSelected;
        mSelected = index;
        for (int i = 0; i < mPages.size(); ++i) {
            mPages.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        refreshTabs();
        if (changed && mListener != null) {
            mListener.onSelectChanged(index);
        }
    }

    /** The row of tab titles. */
    public View getTitleView() {
        return mTabsView;
    }

    /** Shows or hides the thin line under the tab titles (a View visibility). */
    public void setTitleBottomLineVisibility(int visibility) {
        mTitleBottomLine.setVisibility(visibility);
    }

    public void setSelectIndex(int index) {
        select(index);
    }

    /** Shows a count after the title of the given tab (none when 0 or less). */
    public void setCountHint(int index, int count) {
        if (index < 0) {
            return;
        }
        while (mCountHints.size() <= index) {
            mCountHints.add(0);
        }
        mCountHints.set(index, Math.max(0, count));
        refreshTabs();
    }

    private void refreshTabs() {
        for (int i = 0; i < mTabs.size() && i < mTitles.size(); ++i) {
            final int count = i < mCountHints.size() ? mCountHints.get(i) : 0;
            mTabs.get(i).setText(count > 0 ? mTitles.get(i) + " (" + (count > 99 ? "99+" : String.valueOf(count)) + ")" : mTitles.get(i));
        }
        for (int i = 0; i < mTabs.size(); ++i) {
            mTabs.get(i).setTextColor(i == mSelected ? Color.BLACK : Color.GRAY);
        }
    }
}
