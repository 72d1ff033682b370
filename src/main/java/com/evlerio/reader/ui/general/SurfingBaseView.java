package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.UiUtils;

import java.util.ArrayList;

/**
 * Pages under a bar of their names: tapping a name (or dragging, when allowed) switches the page,
 * and the listener hears which page is current. The bar's left part takes a view of the caller
 * (a back button).
 */
public class SurfingBaseView extends LinearLayout {
    public interface OnCurrentPageChangedListener {
        void onCurrentPageChanged(int oldPageIndex, int newPageIndex);
    }

    private final FrameLayout mLeftLayout;
    private final LinearLayout mTabsView;
    private final FlipperView mPagesView;
    private final ArrayList<TextView> mTabs = new ArrayList<>();
    private OnCurrentPageChangedListener mListener = null;
    private int mCurrentPage = -1;

    public SurfingBaseView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        final LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        mLeftLayout = new FrameLayout(context);
        bar.addView(mLeftLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabsView = new LinearLayout(context);
        mTabsView.setOrientation(HORIZONTAL);
        bar.addView(mTabsView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dip2px(context, 48)));

        mPagesView = new FlipperView(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return canDragToSwitch() && super.onInterceptTouchEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return canDragToSwitch() && super.onTouchEvent(event);
            }
        };
        mPagesView.setOnFlipListener(new FlipperView.OnFlipListener() {
            @Override
            public void onFlip(int oldIndex, int newIndex) {
                setCurrentPage(newIndex);
            }
        });
        addView(mPagesView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Whether dragging the pages sideways switches them.
     */
    protected boolean canDragToSwitch() {
        return true;
    }

    public ViewGroup getLeftLayout() {
        return mLeftLayout;
    }

    public void setOnCurrentPageChangedListener(OnCurrentPageChangedListener listener) {
        mListener = listener;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void addPage(String name, View page) {
        final int index = mTabs.size();
        final TextView tab = new TextView(getContext());
        tab.setText(name);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tab.setTextColor(Color.DKGRAY);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(index);
            }
        });
        mTabs.add(tab);
        mTabsView.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        final int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        mPagesView.addView(page, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showPage(int index) {
        if (index < 0 || index >= mTabs.size()) {
            return;
        }
        mPagesView.showChild(index);
        setCurrentPage(index);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each page is as wide as the view.
        for (int i = 0; i < mPagesView.getChildCount(); ++i) {
            final View page = mPagesView.getChildAt(i);
            final ViewGroup.LayoutParams lp = page.getLayoutParams();
            lp.width = w;
            page.setLayoutParams(lp);
        }
    }

    private void setCurrentPage(int index) {
        if (index == mCurrentPage) {
            return;
        }
        final int old = mCurrentPage;
        mCurrentPage = index;
        for (int i = 0; i < mTabs.size(); ++i) {
            mTabs.get(i).setTextColor(i == index ? Color.BLACK : Color.DKGRAY);
        }
        if (mListener != null) {
            mListener.onCurrentPageChanged(old, index);
        }
    }
}
