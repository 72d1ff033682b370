/*
 * Keeps a checked flag for a grid cell and exposes it as the checked drawable state. setChecked
 * and toggle store the flag and refresh the drawable state, which rebuilds it through
 * onCreateDrawableState. Each child added later copies this container's state, so selectors on the
 * children also switch when the cell is checked.
 */
package com.norlatix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CommonGridViewItem extends FrameLayout implements Checkable {
    private boolean mChecked = false;

    /**
     * State merged into the drawable state while checked, so state_checked selectors match.
     */
    private int[] CHECKED_STATE = {android.R.attr.state_checked};

    public CommonGridViewItem(Context context) {
        this(context, null);
    }

    public CommonGridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Make the direct children of this view delegate drawable state
        // to the grid view item
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

            public void onChildViewRemoved(View parent, View child) {
                
            }
            
            public void onChildViewAdded(View parent, View child) {
                child.setDuplicateParentStateEnabled(true);
            }
        });
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        refreshDrawableState();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        setChecked(! mChecked);
    }

    protected int[] onCreateDrawableState(int extraSpace) {
        if (! mChecked) {
            return super.onCreateDrawableState(extraSpace);
        }
        // One extra slot is requested so the merged checked attribute fits in the returned array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        mergeDrawableStates(state, CHECKED_STATE);
        return state;
    }
}
