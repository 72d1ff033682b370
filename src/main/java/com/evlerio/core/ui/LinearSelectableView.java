package com.evlerio.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row (or column) of views of which one is selected at a time; a click on a view selects it.
 */
public class LinearSelectableView extends LinearLayout {

    public interface OnSelectionChangeListener {
        void onSelectionChanged(LinearSelectableView view, int oldIndex, int newIndex, boolean byUser);
    }

    private int mSelectedIndex = -1;
    private boolean mSelectAnimateEnabled = true;
    private OnSelectionChangeListener mSelectionListener = null;

    public LinearSelectableView(Context context) {
        this(context, null);
    }

    public LinearSelectableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether a change of selection is animated.
     */
    public void setSelectAnimateEnable(boolean enabled) {
        mSelectAnimateEnabled = enabled;
    }

    public boolean getSelectAnimateEnable() {
        return mSelectAnimateEnabled;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        mSelectionListener = listener;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int index) {
        select(index, false);
    }

    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(indexOfChild(v), true);
            }
        });
        if (mSelectedIndex < 0) {
            select(indexOfChild(child), false);
        } else {
            child.setSelected(indexOfChild(child) == mSelectedIndex);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // The child is usually out of the layout already, so its index is gone; the selection is
        // found again by the selected flag of the children left.
        int count = 0;
        int selected = -1;
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view != null && view != child) {
                if (view.isSelected()) {
                    selected = count;
                }
                count++;
            }
        }
        if (selected >= 0) {
            mSelectedIndex = selected;
        } else if (mSelectedIndex >= count) {
            mSelectedIndex = count - 1;
        }
        child.setSelected(false);
        int position = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view != null && view != child) {
                view.setSelected(position++ == mSelectedIndex);
            }
        }
    }

    /**
     * Selects the child at the index (true when the selection moved).
     */
    protected boolean select(int index, boolean byUser) {
        if (index < 0 || index >= getChildCount()) {
            return false;
        }
        int old = mSelectedIndex;
        mSelectedIndex = index;
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setSelected(i == index);
        }
        if (old == index) {
            return false;
        }
        onSelectionChanged(old, index, byUser);
        if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged(this, old, index, byUser);
        }
        return true;
    }

    protected void onSelectionChanged(int oldIndex, int newIndex, boolean byUser) {
    }
}
